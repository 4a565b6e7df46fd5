/*
 * Queues a randomized exercise scene for the grandpa actor as turn and animation commands, then
 * starts the script. onInit installs a speed function for the wheel animations and chooses a
 * queue. Autumn gets a fixed wheel-and-slopes pair; otherwise variant 0 queues a shuffled set of
 * four workouts, 1 one weighted-random strength exercise and 2 a lotos pose. The inner commands
 * drive track 0 of the tracker directly. The two moonwalk actions share the position and
 * trackMoonwalk fields, so the right-hand one must run before the left-hand one.
 */
package grandpa

import app.arena.ArenaTarget
import app.command.Command
import app.command.PlayAnimationCommand
import util.DirectionUtils
import geometry.Point2
import app.village.human.TurnCommand
import look.Outfit
import landscape.spine.SpineActor
import app.ids.RandomPicker
import rs.core.MpLogger
import rs.lib.mp.spine.SpineTrackEntry
import script.Script
import kotlin.random.Random

/**
 * variant selects the routine in onInit; a value other than 0, 1 or 2 queues nothing and only
 * starts the script.
 */
class GrandpaWorkoutScene (val variant:Int) : ActorSceneBase("grandpa_workout") {
    /**
     * Assigned in each moonwalk action's start and read by its update to measure progress; because
     * it is lateinit, reading it before either start has run throws.
     */
    private lateinit var trackMoonwalk: SpineTrackEntry
    override var season: String? = null
    /**
     * Lazy, so FaceOffsetBounds makes its random draws and navigator lookups only on the first
     * read of target.
     */
    private val bounds = lazy { FaceOffsetBounds() }
    /**
     * Moonwalk anchor: the right-hand action stores offsetPosition here, and the left-hand action
     * reuses it so the actor slides back to the same X.
     */
    private var position = Point2()
    private val animationNames: Array<String>

    init {
        // Any walk animation listed here makes getRotationAnim return "rotation/0" instead of the
        // base rotation.
        animationNames = arrayOf(
            "fitness/wheel/wheel_idle",
            "fitness/wheel/wheel_start",
            "fitness/wheel/wheel_finish",
            "fitness/lotos_face_finish",
            "mini_scene/sweat",
            "fitness/headstand",
            "fitness/workout_1",
            "fitness/workout_2",
            "fitness/workout_3",
            "fitness/workout_4",
            "fitness/press_finish",
            "fitness/workout_plank_finish",
            "fitness/slopes",
            "fitness/sit_up1",
            "fitness/moon_walk",
            "fitness/press_start",
            "fitness/workout_plank_start",
            "fitness/breath_after_workout",
            "fitness/lotos_position_start",
            "fitness/lotos_position_idle",
            "fitness/lotos_position_finish",
            "fitness/lotos_face_start",
            "fitness/lotos_face_idle",
            "fitness/lotos_face_levetation/start"
        )
    }

    override val target: ArenaTarget?
        get() = bounds.value

    private fun playAutumnRoutine() {
        // With zero turns the wheel loop in WheelAction runs no iterations, so only the start and
        // finish clips play.
        addCommand(WheelAction(0))
        addCommand(PlayAnimationCommand("fitness/slopes"))
    }

    private fun playStrengthRoutine() {
        // Seven exercises are listed, each with weight 0.1; the picked function is invoked at
        // once, so its commands are queued before the sweat and breath steps below.
        RandomPicker(
            arrayOf(
                0.1f to fun () {
                    playPressRoutine();
                },
                0.1f to fun () {
                    playPlankRoutine()
                },
                0.1f to fun () {
                    playSlopes()
                },
                0.1f to fun () {
                    playWheelRoutine()
                },
                0.1f to fun () {
                    playSitUp()
                },
                0.1f to fun () {
                    playMoonwalkRoutine()
                },
                0.1f to fun () {
                    playHeadstand()
                },
            ),
        ).pick().invoke()

        // Kotlin's Random.nextFloat is in [0, 1), so sweat follows the exercise about 60% of the
        // time.
        if (Random.nextFloat() < 0.6f) {
            addCommand(PlayAnimationCommand("mini_scene/sweat"))
        }

        addCommand(PlayAnimationCommand("fitness/breath_after_workout", true))
    }

    private fun playWorkoutRoutine() {
        // frame counts exercises already queued, so the sweat check is skipped after the first
        // one.
        var frame = 0
        // Each of the four workouts is queued exactly once in random order, each after a turn to a
        // random direction; for example the order 2, 0, 3, 1 plays workout_3, workout_1, workout_4
        // and workout_2.
        for (i in IntRange(0, 3).shuffled()) {
            when (i) {
                0 -> {
                    addCommand(TurnCommand(DirectionUtils.randomDirection()))
                    addCommand(PlayAnimationCommand("fitness/workout_1"))
                }

                1 -> {
                    addCommand(TurnCommand(DirectionUtils.randomDirection()))
                    addCommand(PlayAnimationCommand("fitness/workout_2"))
                }

                2 -> {
                    addCommand(TurnCommand(DirectionUtils.randomDirection()))
                    addCommand(PlayAnimationCommand("fitness/workout_3"))
                }

                3 -> {
                    addCommand(TurnCommand(DirectionUtils.randomDirection()))
                    addCommand(PlayAnimationCommand("fitness/workout_4"))
                }
            }

            // no sweat after the first exercise
            if (frame >= 1 && idGenerator.nextFloat() > 0.4f) {
                // Sweat can follow the second, third and fourth exercises, each when its draw
                // exceeds 0.4.
                addCommand(PlayAnimationCommand("mini_scene/sweat"))
            }
            frame++
        }

        addCommand(PlayAnimationCommand("fitness/breath_after_workout", true))
    }

    private fun playHeadstand() {
        addCommand(TurnCommand(DirectionUtils.randomDirection()))
        addCommand(PlayAnimationCommand("fitness/headstand"))
    }

    private fun playPressRoutine() {
        addCommand(TurnCommand(DirectionUtils.randomDirection()))
        addCommand(PlayAnimationCommand("fitness/press_start"))
        // The drawn count sets how many press loops play between press_start and press_finish.
        var len = idGenerator.nextInt(3, 7)
        for (i in 0..<len) {
            addCommand(PlayAnimationCommand("fitness/press_anmation", true))
        }

        addCommand(PlayAnimationCommand("fitness/press_finish", true))
    }

    private fun playPlankRoutine() {
        addCommand(TurnCommand(DirectionUtils.randomDirection()))
        addCommand(PlayAnimationCommand("fitness/workout_plank_start"))
        // The drawn count sets how many plank idle loops play between the start and finish clips.
        var len = idGenerator.nextInt(2, 10)
        for (i in 0..<len) {
            addCommand(PlayAnimationCommand("fitness/workout_plank_idle", true))
        }

        addCommand(PlayAnimationCommand("fitness/workout_plank_finish", true))
    }

    private fun playSlopes() {
        addCommand(TurnCommand(DirectionUtils.randomDirection()))
        addCommand(PlayAnimationCommand("fitness/slopes"))
    }

    private fun playWheelRoutine() {
        // Kotlin's nextInt(1, 3) gives 1 or 2, and both wheel passes use the same count.
        val turns = Random.nextInt(1, 3)
        // The two inertia callbacks bracket the turns and wheels in the queue, switching inertia
        // on before the first turn and off after the second wheel.
        addCallback { it -> spineActor().setInertiaMode(SpineActor.InertiaMode.INERTIA) }
        // The actor turns to direction 2 and wheels, then turns to direction 1 and wheels again.
        addCommand(TurnCommand(2))
        addCommand(WheelAction(turns))
        addCommand(TurnCommand(1))
        addCommand(WheelAction(turns))
        addCallback { it -> spineActor().setInertiaMode(SpineActor.InertiaMode.NO_INERTIA) }
    }

    private fun playSitUp() {
        addCommand(TurnCommand(DirectionUtils.randomDirection()))
        addCommand(PlayAnimationCommand("fitness/sit_up1"))
    }

    private fun playMoonwalkRoutine() {
        // Right must precede left, because MoonwalkLeftAction slides back from the position that
        // MoonwalkRightAction recorded.
        addCommand(TurnCommand(1))
        addCommand(MoonwalkRightAction())
        addCommand(MoonwalkLeftAction())
    }

    private fun playLotosPose() {
        // The seated position branch needs both a Random draw below 0.5 and MpLogger.rd to be
        // false; otherwise the face variant plays.
        if (Random.nextFloat() < 0.5f && !MpLogger.rd) {
            addCommand(PlayAnimationCommand("fitness/lotos_position_start"))
            val len = idGenerator.nextInt(4, 6)
            for (i in 0..<len) {
                addCommand(PlayAnimationCommand("fitness/lotos_position_idle", true))
            }

            addCommand(PlayAnimationCommand("fitness/lotos_position_finish", true))
        } else {
            addCommand(PlayAnimationCommand("fitness/lotos_face_start"))
            val len = idGenerator.nextInt(4, 6)
            for (i in 0..<len) {
                addCommand(PlayAnimationCommand("fitness/lotos_face_idle", true))
            }

            // Levitation follows the face idles when the draw is below 0.8; otherwise one extra
            // face idle is queued.
            if (Random.nextFloat() < 0.8f) {
                playSingleAnimation("fitness/lotos_face_levetation/start")
                // Queues one or two levitation default loops between start and end.
                val len2 = Random.nextInt(1, 3)
                for (i in 0..<len2) {
                    playSingleAnimation("fitness/lotos_face_levetation/default")
                }

                playSingleAnimation("fitness/lotos_face_levetation/end")
            } else {
                addCommand(PlayAnimationCommand("fitness/lotos_face_idle", true))
            }

            addCommand(PlayAnimationCommand("fitness/lotos_face_finish", true))
        }
    }

    /**
     * Every lotos animation yields false here, and only other animations are decided by the base
     * class.
     */
    override fun isNonRotationAnim(baseAnim: String): Boolean {
        return !listOf(
            "fitness/lotos_face_finish",
            "fitness/lotos_position_start",
            "fitness/lotos_position_idle",
            "fitness/lotos_position_finish",
            "fitness/lotos_face_start",
            "fitness/lotos_face_idle",
            "fitness/lotos_face_levetation/start",
            "fitness/lotos_face_levetation/default",
            "fitness/lotos_face_levetation/end"
        ).contains(baseAnim)
                && super.isNonRotationAnim(baseAnim)
    }

    override fun onThink() {
        // Autumn forces the flowers skin whatever the headwear; otherwise the when expression maps
        // every Outfit.Headwear value to a skin.
        val clothSkin = if (this.season == "autumn") "cloth/naked_flowers" else when (grandpaState.headwear()) {
            Outfit.Headwear.NAKED -> grandpa.nakedClothSkin()
            Outfit.Headwear.HEADBAND -> "cloth/sport"
            Outfit.Headwear.WINTER_HAT -> "cloth/sport2"
        }
        grandpa.setClothSkin(clothSkin)
    }

    override fun onInit() {
        // getWheelSpeed gives numeric speeds only for the three wheel clips and NaN for every
        // other animation.
        arenaActor.setSpeedFunction { anim, frame -> getWheelSpeed(anim, frame) }
        // The autumn routine starts its own script and returns early.
        if (this.season == "autumn") {
            playAutumnRoutine()
            startScript()
            return
        }

        // Without an else branch, an unknown variant leaves the queue empty before startScript.
        when(variant) {
            0 -> playWorkoutRoutine()
            1 -> playStrengthRoutine()
            2 -> playLotosPose()
        }


        startScript()
    }

    // workout animations turn in place without a walk rotation
    override fun getRotationAnim(walkAnim: String, reverse: Boolean): String {
        // Matching is by exact string, so only names listed in animationNames take the fixed
        // rotation.
        if (animationNames.contains(walkAnim)) {
            return "rotation/0"
        }
        return super.getRotationAnim(walkAnim, reverse)
    }

    /**
     * Plays the wheel sequence on track 0; Math.abs makes a negative count behave like the
     * positive one.
     */
    inner class WheelAction(h1: Int) : Command() {
        private val turns = h1
        private val label = "wheel($h1)"

        override val name: String get() {
            return label
        }

        override fun start() {
            spineActor().setInertiaMode(SpineActor.InertiaMode.INERTIA)
            // Copies the components of Point2(0f) into velocity slots 0 and 2.
            spineActor().velocity().data()[0] = Point2(0f).data()[0]
            spineActor().velocity().data()[2] = Point2(0f).data()[1]
            tracker.playNamed(0, "fitness/wheel/wheel_start", false)
            // For turns = 2 track 0 gets wheel_start, wheel_idle, wheel_idle and wheel_finish; for
            // 0 it gets only start and finish.
            for (i in 1..Math.abs(turns)) {
                tracker.playNamed(0, "fitness/wheel/wheel_idle", false, true)
            }

            tracker.playNamed(0, "fitness/wheel/wheel_finish", false, true)
        }

        override fun update(delta: Float) {
            // Advances track 0 each frame so the queued wheel clips actually play.
            updateTrack(0, delta)
        }
    }

    inner class MoonwalkRightAction : Command() {
        private val label = "moonwalkR"

        override val name: String get() {
            return label
        }

        override fun start() {
            // Records the slide's start point; the left action reads the same field.
            position = offsetPosition
            trackMoonwalk = tracker.playNamed(0, "fitness/moon_walk", false)
                ?: throw IllegalStateException("Required value was null.")
            var trackEntry: SpineTrackEntry =
                tracker.playNamed(0, "rotation/0", false, true)
                    ?: throw IllegalStateException("Required value was null.")
            // When the rotation clip completes, the actor is set to direction 2 and the command
            // finishes, so the next queued command can run.
            trackEntry.runOnComplete {
                fun finishMoonwalk() {
                    this@GrandpaWorkoutScene.setActorDirection(2)
                    finish()
                }

                finishMoonwalk()
            }

            val v = spineActor().velocity()
            val pointZero = Point2(0f)
            v.data()[0] = pointZero.data()[0]
            v.data()[2] = pointZero.data()[1]
        }

        override fun update(delta: Float) {
            val finalPos = position.add(Point2(70f, 0f))
            val track = trackMoonwalk
            // slide from the start position to the shifted one as the track plays
            val p = Math.min(
                Math.max(
                    track.getTrackTime() / (track.getTrackTime() + track.getTrackRemainingTime()), 0f
                ), 1f
            )
            // X is interpolated from the start toward 70 units right; with start 100 and p = 0.5
            // the actor sits at 135.
            val startX = position.data()[0]
            actor().setWorldX(startX + (finalPos.data()[0] - startX) * p)
        }
    }

    inner class MoonwalkLeftAction : Command() {
        private val label = "moonwalkL"

        override val name: String get() {
            return label
        }

        override fun start() {
            // The new entry replaces the track that the right action stored, so update measures
            // progress on this clip.
            trackMoonwalk = tracker.playNamed(0, "fitness/moon_walk", false, true)
                ?: throw IllegalStateException("Required value was null.")
            var trackEntry: SpineTrackEntry = tracker.playNamed(0, "rotation/0", false, true)
                ?: throw IllegalStateException("Required value was null.")
            trackEntry.runOnComplete {
                fun finishMoonwalk() {
                    // Completion sets direction 1, which is the direction the moonwalk routine
                    // turned to before the right action.
                    this@GrandpaWorkoutScene.setActorDirection(1)
                    finish()
                }

                finishMoonwalk()
            }
        }

        override fun update(delta: Float) {
            var pos = position
            val finalPos = pos.add(Point2(70f, 0f))
            val track = trackMoonwalk
            // slide back from the shifted position to the start one
            val p = Math.min(
                Math.max(
                    track.getTrackTime() / (track.getTrackTime() + track.getTrackRemainingTime()), 0f
                ), 1f
            )
            // The slide runs in reverse, from start + 70 back to start; with start 100 and p =
            // 0.25, X = 170 + (100 − 170) × 0.25 = 152.5.
            val startX = finalPos.data()[0]
            actor().setWorldX(startX + (pos.data()[0] - startX) * p)
        }
    }

    /**
     * Chooses the navigator node the actor walks to and any X or Z offset there, with facing
     * direction 1.
     */
    private inner class FaceOffsetBounds : ArenaTarget() {
        init {
            // lotos pose: node 8 on a coin flip
            var walkToNodeId = if (variant == 2 && idGenerator.nextInt(2) == 0) 8 else 0
            // Autumn always uses node 0 and offsets Z by a quarter of the Y difference between
            // nodes 0 and 2.
            if (this@GrandpaWorkoutScene.season == "autumn") {
                walkToNodeId = 0
                this.setZOffset(
                    0.25f * (this@GrandpaWorkoutScene.navigator.node(
                        walkToNodeId
                    ).position().data()[1] - this@GrandpaWorkoutScene.navigator.node(2).position().data()[1])
                )
            } else if (walkToNodeId != 0) {
                walkToNodeId = 8
            } else if (idGenerator.nextInt(2) == 0) {
                // Without the lotos coin flip, a second coin flip picks node 9 with no offset, or
                // node 5 with a random offset.
                walkToNodeId = 9
            } else {
                walkToNodeId = 5
                // The scale is 0.2 + 0.3 × the draw; a draw of 0.5 gives 0.35, which places the
                // actor 35% of the way from node 5 toward node 9.
                val scale = idGenerator.nextFloat() * 0.3f + 0.2f
                val pointRandomOffset = this@GrandpaWorkoutScene.navigator.node(9).position()
                    .sub(this@GrandpaWorkoutScene.navigator.node(5).position()
                    ).mul(scale)
                // The offset vector's first component becomes the X offset and its second
                // component becomes the Z offset.
                this.setXOffset(pointRandomOffset.data()[0])
                this.setZOffset(pointRandomOffset.data()[1])
            }

            this.setNodeId(walkToNodeId)
            this.setDirection2(1)
        }

        override fun createRenderer(): Script? {
            // The scene itself serves as this target's renderer script.
            return this@GrandpaWorkoutScene
        }
    }

    companion object {
        /**
         * Speeds by wheel clip: start 0.55, idle 2.2, and finish 2.2 until time 0.6 and then 0;
         * for example, finish at 0.4 gives 2.2 and at 0.7 gives 0.
         */
        private fun getWheelSpeed(name: String, time: Float): Float {
            return when (name) {
                "fitness/wheel/wheel_start" -> 0.55f
                "fitness/wheel/wheel_idle" -> 2.2f
                "fitness/wheel/wheel_finish" -> if (time < 0.6f) 2.2f else 0f
                else -> java.lang.Float.NaN
            }
        }

    }
}
