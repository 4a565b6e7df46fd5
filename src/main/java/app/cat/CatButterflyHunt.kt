/*
 * When idle, queues one randomly chosen butterfly catch animation and starts the script; on start,
 * activates the cat if it is idle.
 */
package app.cat

import kotlin.random.Random
import time.units.AnimationNames

class CatButterflyHunt : CatScript(id = "ScriptCatButterflyHunt") {

    override fun onIdle() {
        addPlay(catchAnimations.random(Random))
        startScript()
    }

    override fun onStart() {
        if (cat.isIdle) {
            cat.activate()
        }
    }

    companion object {
        private val catchAnimations = AnimationNames.buildNames("scene/butterfly/catch_", 4, 1)
    }
}
