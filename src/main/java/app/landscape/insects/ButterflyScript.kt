package app.landscape.insects

import app.arena.ScriptArenaActor
import app.command.Command
import util.DirectionUtils
import kotlin.math.sin
import kotlin.random.Random

/**
 * Flies a butterfly across the arena from one viewport side to the other, fluttering up and down;
 * with a partner it keeps near the partner while the partner flies. It finishes when the butterfly
 * is past the far side.
 */
class ButterflyScript : ScriptArenaActor("butterfly") {
    private var partner: Butterfly? = null

    fun setPartner(butterfly: Butterfly?) {
        partner = butterfly
    }

    override fun onStart() {
        super.onStart()
        val a = arenaActor
        val from = if (Random.nextBoolean()) 1 else 2
        a.worldZ = 800f + Random.nextFloat() * 500f
        a.direction = DirectionUtils.opposite(from)
        a.worldX = a.getOffViewportWorldX(from)
        a.worldY = -(150f + Random.nextFloat() * 150f)
        a.activate()
        if (a.poseAnimation.isNotEmpty()) a.playAnimation(a.poseAnimation, loop = true)
        add(FlightCommand(a.worldY))
    }

    /** Moves along x at 60 units a second, with a flutter of 30 units around [baseY]. */
    private inner class FlightCommand(private var baseY: Float) : Command() {
        private var time = 0f

        override fun update(dt: Float) {
            val a = arenaActor
            time += dt
            a.worldX += DirectionUtils.sign(a.direction) * 60f * dt
            a.worldY = baseY + sin(time * 5f) * 30f
            val p = partner
            if (p != null && !p.isDisposed && p.isVisible) {
                // Drifts toward the partner's depth and height so the pair flies together.
                a.worldZ += (p.worldZ - a.worldZ) * dt
                baseY += (p.worldY - baseY) * dt
            }
            if (a.isBehindViewport()) {
                finish()
                this@ButterflyScript.finish()
            }
        }
    }
}
