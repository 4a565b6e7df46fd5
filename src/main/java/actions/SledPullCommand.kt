package actions

import app.command.Command
import landscape.spine.AnimationParams
import util.DirectionUtils

/**
 * Grandpa pulls a sled behind him: his pull clip loops while he walks along his facing; at the view's
 * side he turns back when the pull is endless, else the pull ends there.
 */
class SledPullCommand : Command() {
    private var endless = false

    fun setEndless(value: Boolean) {
        endless = value
    }

    override fun start() {
        script.tracker.playAnimation(0, AnimationParams(ANIMATION, true))
    }

    override fun update(dt: Float) {
        val actor = script.arenaActor
        actor.worldX += actor.directionSign * SPEED * dt
        val side = actor.direction
        val edge = actor.getViewportSideWorldX(side)
        if (DirectionUtils.sign(side) * (actor.worldX - edge) > 0f) {
            if (!endless) {
                finish()
                return
            }
            actor.direction = DirectionUtils.opposite(side)
        }
    }

    companion object {
        const val ANIMATION = "sled/pull"

        /** World units a second. */
        const val SPEED = 40f
    }
}
