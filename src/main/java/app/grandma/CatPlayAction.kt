/*
 * Cat-side play script: while both actors keep the play activity, each idle tick attaches a rest
 * command if grandma's current activity differs and flag 1 is unset; otherwise it finishes.
 */
package app.grandma

import app.cat.CatScript
import app.cat.command.CatRestCommand

class CatPlayAction(private val scene: CatPlayScene): CatScript("CatPlay") {
    override fun onIdle() {
        if (scene.grandma.isActivityActive(scene.playName) && cat.isActivityActive(scene.playName)) {
            if (scene.grandma.activity != scene.playName) {
                if (!hasFlag(1)) {
                    attachScript(CatRestCommand())
                }
            }
        } else {
            finish()
        }
    }

    override fun onInteractionCancelled() {
        cat.clearActivity()
    }

    override fun onStart() {
        cat.enterGoingActivity()
    }


}
