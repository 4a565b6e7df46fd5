/*
 * Runs a daytime winter scene in which grandpa walks in from offscreen with a sled to a partner,
 * either a pig or grandma, starts the partner's sled script, then pulls endlessly. onTick keeps
 * the partner attached to grandpa once it has started. The flags partnerStarted and
 * partnerCancelled gate that syncing and decide how onFinish ends the partner's script.
 * Cancellation runs both ways: a cancelled partner script finishes this one, and cancelling this
 * one cancels the partner's.
 */
package grandpa

import actions.SledPullCommand
import command.WalkToCommand
import grandma.GrandmaSledScript
import grandma.SledRideScript
import app.ui.item.GuideItem
import app.arena.ArenaActor
import app.arena.EndAction
import landscape.LandscapeActor
import nav.Direction
import app.raltenia.PigSledScript
import script.DoScriptResult

class GrandpaSledPullScript(private val partner: ArenaActor) : ActorSceneBase("ScriptGrandpaSledPull") {

    /**
     * Set when the partner's script reports cancellation; it stops syncing and keeps onFinish from
     * finishing a script that is already gone.
     */
    private var partnerCancelled = false

    /**
     * Set once the partner is handed its sled script; onTick does nothing before that.
     */
    private var partnerStarted = false

    private fun startPartnerScript() {
        // The partner's current script is interrupted before its direction is copied from grandpa.
        partner.interruptScript()
        partnerStarted = true
        partner.direction = grandpa().direction
        // A pig gets a random direction instead, which onTick offsets when it faces away from
        // grandpa.
        if (partner.getName() == "pig") {
            partner.direction = Direction.random()
        }

        val script: LandscapeActor = when (partner.getName()) {
            "pig" -> PigSledScript()
            "grandma" -> GrandmaSledScript().also {
                it.setActor(grandma())
                it.append(SledRideScript())
            }
            else -> throw IllegalStateException("Unexpected partner " + partner.getName())
        }

        partner.runScript(script) { doScriptResult: DoScriptResult ->
            onPartnerScriptDone(doScriptResult)
        }
    }

    private fun onPartnerScriptDone(doScriptResult: DoScriptResult) {
        // Normal completion is ignored; only cancellation ends this scene.
        if (!doScriptResult.isCancelled) {
            return
        }
        partnerCancelled = true
        finish()
    }

    override fun isAvailable(): Boolean {
        return !environment().isNight() && season() == "winter"
    }

    override fun onFinish() {
        // Cancelling this scene cancels the partner's script; a normal finish finishes it, unless
        // the partner already cancelled.
        if (isCancelled) {
            val n = partner.currentScript
            n?.cancel()
        } else if (!partnerCancelled) {
            val n2 = partner.currentScript
            n2?.finish()
        }
        // Restores walking animations and bounds replaced in onStart before releasing the man.
        grandpa().setMoveAnimation("walk")
        grandpa().setIdleAnimation("walk/0")
        grandpa().getBounds().setTo(grandpa().walkBounds())
        releaseMan()
    }

    override fun onStart() {
        takeMan()
        grandpa().setItem(GuideItem("sled"))
        grandpa().setIdleAnimation("sled/0")
        grandpa().getBounds().setTo(grandpa().sledBounds())
        // Grandpa starts on a random level, offscreen opposite his random heading, then walks to
        // the partner's approach X.
        val levelId = landscape().locations().randomLocation().id()
        grandpa().setLocationId(levelId)
        grandpa().direction = Direction.random()
        grandpa().setWorldX(grandpa().offscreenX(Direction.opposite(grandpa().direction)))
        enqueue(WalkToCommand(partner.approachX()))
        // The partner's script starts only after the walk has left the queue.
        doAfterQueue {
            startPartnerScript()
        }
        val pull = SledPullCommand()
        // The pull never ends by itself; the scene stops through finish or cancellation.
        pull.setEndless(true)
        append(pull)
        enqueue(EndAction())
    }

    override fun onTick(i: Long) {
        if (partnerCancelled || !partnerStarted) {
            return
        } else {
            partner.setWorldX(grandpa().getWorldX())
            if (partner.getName() == "pig" && partner.direction != grandpa().direction) {
                // A pig facing away is shifted by scale × -179 × grandpa's direction sign × 2;
                // e.g. scale 1 and sign 1 move it by -358.
                partner.setWorldX(partner.getWorldX() + partner.scale() * -179.0f * grandpa().directionSign * 2)
            }
            // The partner sits 2 units further in Z than grandpa.
            partner.setWorldZ(grandpa().getWorldZ() + 2.0f)
        }
    }

    companion object
}
