/*
 * Populates a sheep flock outside winter. onInit builds a 2D projector in pixel units; onAttach
 * picks one of two outlines as the grazing area and fills it with 15–25 sheep that an inner
 * factory makes from the SheepShape sprite. onDetach disposes the flock only if one was made.
 */
package landscape.effects

import app.landscape2.LandscapePart
import rs.lib.mp.gl.actor.ActorProjector
import rs.lib.mp.pixi.Sprite
import yo.lib.gl.effect.sheep.Sheep
import yo.lib.gl.effect.sheep.SheepArea
import yo.lib.gl.effect.sheep.SheepFlock
import projection.Projector
import polygon.Outline
import app.ids.Random
import random.RandomSource

class SheepLayer : LandscapePart("sheep") {
    private lateinit var flock: SheepFlock
    /**
     * Guards onDetach, because in winter onAttach returns before the lateinit flock is set.
     */
    private var flockCreated = false
    private lateinit var projector2d: Projector

    override fun onAttach() {
        val season: String? = context2.info.season
        if (season == "winter") {
            return
        }
        flockCreated = true
        // About one attach in five uses the alternate three-point outline instead of the main
        // five-point one.
        val sheepOutline = if (RandomSource.nextDouble() < 0.2) outlineAlt else outlineMain
        val outline = Outline(sheepOutline)
        val area = SheepArea()
        area.setOutline(outline)
        flock = SheepFlock(requireLandscape(), container, area)
        flock.setActorFactory(SheepActorFactory())
        flock.setProjector(projector2d)
        flock.vectorScale = pixelsPerMeter
        val n = Random.between(15, 25)
        flock.populate(n)
    }

    override fun onDetach() {
        if (flockCreated) {
            flock.dispose()
        }
    }

    /**
     * onAttach hands projector2d to the flock and to each sheep's projector, so this must have run
     * before it.
     */
    override fun onInit() {
        val pixelsPerMeter = pixelsPerMeter
        projector2d = Projector()
        projector2d.setRect(
            428f * pixelsPerMeter,
            600 * pixelsPerMeter,
            470f * pixelsPerMeter,
            400 * pixelsPerMeter
        )
        projector2d.setOffset(400 * pixelsPerMeter)
        projector2d.setClipping(false)
    }

    private inner class SheepActorFactory : SheepFlock.ActorFactory {
        override fun create(): Sheep {
            val shape = findSprite("SheepShape") as Sprite
            shape.setMode(2)
            val sheep = Sheep(flock, requiredPart, shape)
            sheep.setScale(1f)
            sheep.setProjector(ActorProjector(projector2d))
            return sheep
        }
    }

    companion object {
        /**
         * Flat x,y pairs: the main outline has five points and the alternate has three.
         */
        private val outlineMain = doubleArrayOf(779.2, 470.20000000000005, 730.5, 494.65, 598.7, 475.20000000000005, 712.7, 444.70000000000005, 769.7, 435.20000000000005)
        private val outlineAlt = doubleArrayOf(792.0, 419.5, 596.9, 468.25, 473.75, 432.0)
    }
}
