/*
 * Plays grandma's repeated ski animation in the village. Each repetition runs one ski session and
 * waits five seconds, then moves grandma to the other zone and turns her around so the next run
 * goes the other way. onStart sets her starting zone and direction, and doFinish clears the angle
 * and her state. The session dresses her in the ski skin and picks a random gait, and a listener
 * on that gait plays ski sounds from its animation events.
 */
package app.village.grandma

import actor.command.CommandGo
import nav.Direction
import grandpa.Grandpa
import grandpa.GrandpaSkiScript
import app.ui.item.GuideItem
import level.VillageLevels.Zone.BACKYARD
import level.VillageLevels.Zone.ROAD
import app.random.RandomHolder
import rs.lib.mp.spine.SpineTrackEntry
import village.RandomRepeatAnimation
import village.VillageArena

class GrandmaSkiScene : RandomRepeatAnimation("grandma_ski") {
    init {
        minRepeats = 5
    }

    override fun doAnim() {
        val script = GrandmaSkiSession()
        script.setMask(mask)
        runScript(script)
        addDelay(5000)
        addCallback {
            // A run that ended on ROAD puts the next one in BACKYARD, and any zone other than
            // ROAD, BACKYARD included, maps to ROAD.
            hero.apply { worldLevelId = if (worldLevelId == ROAD) BACKYARD else ROAD }
            hero.direction = Direction.flip(hero.direction)
        }
    }

    override fun doFinish() {
        hero.apply {
            angle = 0f
            resetState()
        }
    }

    val arena: VillageArena
        get() = baseArena as VillageArena
    val hero: GrandmaActor
        get() = arena.grandma
    val arenaScript: Grandpa
        get() = arena.grandpa

    override fun onStart() {
        hero.apply {
            worldLevelId = ROAD
            direction = Direction.initial()
        }
        // When grandpa is already on his ski script, grandma takes his zone and direction instead
        // of the defaults set just above.
        if (arenaScript.currentScript is GrandpaSkiScript) {
            hero.apply {
                worldLevelId = arenaScript.worldLevelId
                direction = arenaScript.direction
            }
        }
        // doFinish sets this back to 0.
        hero.angle = 1000f
    }

    inner class GrandmaSkiSession :
        GrandmaScript("grandma_ski_session"), Ride {
        init {
            finished = true
        }

        override fun isNonRotationAnim(baseAnim: String): Boolean {
            return false
        }

        override fun doFinish() {
            grandma.setBaseAnim("walk")
            grandma.clothSkin = null
        }

        private fun getRandomAnim(): SkiAnimation {
            // All three gaits have weight 0.1, so each is equally likely. They differ only in
            // animation name and speed, and none has a start animation.
            return RandomHolder.pick(
                0.1f to SkiAnimation("ski/push_hard").apply {
                    startName = null
                    loopName = animName
                    speed = 8f
                },
                0.1f to SkiAnimation("ski/push_slow").apply {
                    startName = null
                    loopName = animName
                    speed = 5f
                },
                0.1f to SkiAnimation("ski/walk").apply {
                    startName = null
                    loopName = animName
                    speed = 7f
                }
            )
        }

        override fun onStart() {
            if (!grandma.isMirrored) {
                grandma.activate()
            }
            grandma.clothSkin = "ski"
            grandma.currentGait = getRandomAnim()
            grandma.faceDefaultDirectionX()
            // Unless FLAG_REVERSE is set, grandma is moved 1000 units against her facing
            // direction. For example, worldX 500 with directionSign 1 becomes -500.
            if (!hasFlag(FLAG_REVERSE)) {
                grandma.worldX -= 1000f * grandma.directionSign
            }
            val go = CommandGo()
            go.instantMove = true
            runScript(go)
            startScript()
        }
    }

    inner class SkiAnimation(name: String) : GuideItem(name) {
        init {
            // Each call to _callback builds a new SkiEventListener bound to this scene, whose
            // stateMachine plays the sounds.
            _callback = { SkiEventListener(this@GrandmaSkiScene) }
        }

        inner class SkiEventListener(private val scene: GrandmaSkiScene) :
            GuideItem.TrackListener() {
            override fun onLoopStart(
                walkTrack: SpineTrackEntry,
                loopIndex: Int
            ) {
                // A listener is set on the walk track at each loop start. Events on other tracks,
                // and names other than ski_short and ski_long, return without playing anything.
                // Each known name maps to one ogg file played at volume 1.
                walkTrack.setListener { _, trackIndex, _, eventName ->
                    // ski sound events arrive on track 5 only
                    if (trackIndex != 5) {
                        return@setListener
                    }
                    var sound = ""
                    when (eventName) {
                        "ski_short" -> {
                            sound = "village/ski_short.ogg"
                        }

                        "ski_long" -> {
                            sound = "village/ski_long.ogg"
                        }

                        else -> {
                            return@setListener
                        }
                    }
                    scene.stateMachine.playSound(sound, volume = 1f)
                }
            }

        }
    }

    /** Grandma's ski run (her session on the skis), as grandpa's ski script tells it from her other scripts. */
    interface Ride

    companion object {
        /**
         * When this flag is set, GrandmaSkiSession.onStart skips the 1000-unit move back.
         */
        const val FLAG_REVERSE = 1
    }
}
