/*
 * Plays the cat passing under snow. On idle it stands, plays one random start and one random end
 * animation, and then a callback clears the tracks and moves the cat forward by the distance the
 * animation covered. isPastSnow uses the same scaled distance to tell whether that landing point
 * would still fall inside the viewport.
 */
package app.cat

import kotlin.random.Random
import time.units.AnimationNames
import app.arena.ArenaActor
import animal.CatPose
import script.Script

class SnowCatScript : CatScript("ScriptCatUnderSnow") {
    override fun onIdle() {
        playPose(CatPose.STAND)
        addPlay(snowStartNames.random(Random))
        addPlay(snowEndNames.random(Random))
        addCallback(this::advanceSnow)
        startScript()
    }
    private fun advanceSnow(script: Any?) {
        arenaActor.clearAllTracks()
        actor.worldX += actor.directionSign * 1239.8f * arenaActor.projectorScale
    }

    companion object {
        private val snowStartNames = AnimationNames.buildNames("scene/snow/start_", 3, 1)
        private val snowEndNames = AnimationNames.buildNames("scene/snow/end_", 3, 1)

        /**
         * Multiplying by the direction sign lets one inequality work for both facing directions.
         * Facing positive with sideX 2000, worldX 0 and scale 1, it checks 1950 − 1239.8 > 0,
         * which is true.
         */
        fun isPastSnow(actor: ArenaActor): Boolean {
            val sideX: Float = actor.getViewportSideWorldX(actor.direction)
            val sign: Float = actor.directionSign.toFloat()
            val margin: Float = sign * 50.0f
            val width: Float = sign * 1239.8f * actor.projectorScale
            return sign * ((sideX - margin) - (actor.worldX + width)) > 0.0f
        }
    }

    init {
        this.hidden = false
    }
}
