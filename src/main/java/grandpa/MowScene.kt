/*
 * Grandpa's lawn mowing scene, allowed only in daylight in summer or autumn. onStart places or
 * walks him to a random point between two graph nodes. Each idle then queues mowing strokes along
 * x, turning back once a line is longer than 125 units, with sweat breaks that grow likelier as
 * his legs weaken. Small commands share the scene's fields: BeginLineAction marks where a line
 * starts, MowAction where its stroke started, and ShowMowerAction whether the mower is carried.
 * After 180 seconds, an idle queues the finish clip, the walk back through the door and the end.
 */
package grandpa

import time.units.ArrayHelper
import landscape.spine.AnimationParams
import app.command.Command
import app.command.DelayAction
import app.command.PlayAnimationCommand
import util.DirectionUtils
import geometry.Point2
import app.village.human.TurnCommand
import rs.core.MpLogger
import app.arena.AnimationPlayer
import app.arena.EndAction
import app.ids.Random
import walk.ExitDoorCommand
import walk.GoToNodeCommand
import actor.command.ScriptedWalk
import actor.command.WaitDoorCommand
import kotlin.math.abs
import kotlin.math.sqrt

class MowScene : GrandpaScene2("grandpa_mow"), AnimationPlayer.EventListener {
    private var mowing = false
    private var finished4 = false
    private var mowerPos = Point2(0f, 0f)
    private var lastPos = Point2(0f, 0f)

    override fun isSeasonal(): Boolean {
        return turnVariant.isActive() && (getSeason() == "summer" || getSeason() == "autumn")
    }

    override fun onIdle() {
        // This local reads track 0 rather than the field. It is true only while the mow loop
        // plays, so the first idle queues the start sequence instead.
        val mowing = spineObject.trackNames[0] == "mow/mow"
        if (finished4 || elapsedSec > 180f) {
            addCommand(PlayAnimationCommand("mow/mow_finish2"))
            addCommand(ShowMowerAction(true))
            addCommand(GoToNodeCommand(2))
            addCommand(WaitDoorCommand())

            addCommand(createStopWalkCommand())
            addCommand(EndAction())
        } else {
            // Sweat chance: legsPower 0.75 gives sqrt(0.25) = 0.5, so about half the idles sweat.
            // At legsPower 1 he never sweats, and above 1 the root is NaN, so the comparison is
            // false.
            val dNorm = sqrt(1f - getGrandpaState().legsPower)
            val normMow = idGenerator.nextFloat()
            val sweatMow = normMow < dNorm && !MpLogger.rd

            if (mowing) {
                // Distance travelled along x since the last BeginLineAction.
                val dx = (actor.worldX - lastPos.toArray()[0])

                // go back
                if (actor.direction == 2 && abs(dx) > 125f) {
                    if (sweatMow) addCommand(PlayAnimationCommand("mow/mow_sweat"))
                    addCommand(TurnCommand(1))
                    addCommand(BeginLineAction())
                    addCommand(MowAction(150))
                } else if (actor.direction == 1 && abs(dx) > 125f) {
                    if (sweatMow) addCommand(PlayAnimationCommand("mow/mow_sweat"))
                    addCommand(TurnCommand(2))
                    addCommand(BeginLineAction())
                    addCommand(MowAction(150))
                } else if (sweatMow) {
                    // The sweat clip splits the 150-unit stroke into two halves.
                    addCommand(MowAction(75))
                    addCommand(PlayAnimationCommand("mow/mow_sweat"))
                    addCommand(MowAction(75))
                } else {
                    addCommand(MowAction(150))
                }

            } else {
                // The carried mower is removed before mow_start2 plays.
                addCommand(ShowMowerAction(false))
                addCommand(PlayAnimationCommand("mow/mow_start2"))
                addCommand(BeginLineAction())
                if (sweatMow) {
                    addCommand(MowAction(75))
                    addCommand(PlayAnimationCommand("mow/mow_sweat"))
                    addCommand(MowAction(75))
                } else {
                    addCommand(MowAction(150))
                }
            }

        }
    }

    override fun onInit() {
        super.onInit()
        arena.getActorFactory().createActor("grandpa", "mower", "animation", 1f)
    }


    override fun onReset() {
        super.onReset()
        actorState.removeListener(this)
        setMowing(false)
    }

    override fun onStart() {
        setActorDirection(1)
        spineObject.setSpeedFunction { name, t ->
            getMowProgressScale(name, t)
        }
        // A fraction in [0.4, 0.6) of the way from node 2 toward node 52; for example, 0.5 puts
        // him halfway.
        val y = (0.4f + 0.2f * idGenerator.nextFloat())
        val at = (getNavigator().getNode(52).getPoint().subtract(getNavigator().getNode(2).getPoint())).scale(y)

        if (hasFlag(1)) {
            spawnAtNodeOffset(2, at)
            setActorDirection(1)
        } else {
            val n = idGenerator.nextInt(5)
            // One start in five, when MpLogger.rd is off, opens with the forgot-something intro.
            if (n == 0 && !MpLogger.rd) {
                queueIntroActions()
            }

            // He carries the mower on the walk in.
            addCommand(ShowMowerAction(true))
            resetLegs()
            val cmd = ScriptedWalk(2)

            cmd.setOffset(Point2(at))
            addCommand(cmd)
        }
    }

    private fun queueIntroActions() {
        resetLegs()
        // He stretches first only when his state asks for it and his hands are empty.
        if (getGrandpaState().needsStretch() && !getHuman().hasCarryItem()) {
            addCommand(StretchAction())
        }
        addCommand(ExitDoorCommand())
        addCommand(PlayAnimationCommand("mini_scene/forgot_something"))
        addCommand(TurnCommand(1))
        addCommand(WaitDoorCommand())
        addCommand(createStopWalkCommand())
        addCommand(DelayAction(1000))
    }

    // Speed scale of the mowing animation, depending on the phase of its loop
    private fun getMowProgressScale(name: String, t: Float): Float {
        // Throws IllegalStateException when nothing is playing on track 0.
        val current = checkNotNull(spine.state.getCurrent(0))
        // Phase of the loop in [0, 1). For example, trackTime 2.7 over duration 2 gives 0.35,
        // which falls outside the window and so returns 0. The mow loop gets 0.44 only while the
        // phase lies between about 0.596 and 0.851; other clips get NaN.
        val mowPart = (((current.trackTime / current.trackDuration) % 1f))
        return if (name == "mow/mow") {
            if (mowPart in 0.59574467f..0.85106385f) {
                0.44000003f
            } else {
                0.0f
            }

        } else {
            Float.NaN
        }
    }

    override fun findRotationAnim(walkAnim: String, n: Boolean): String? {
        return when (walkAnim) {
            "mini_scene/forgot_something", "mow/mow_finish2" -> {
                // Turns out of these clips use rotation/0 when n is true, and no rotation clip
                // otherwise.
                if (n) {
                    "rotation/0"
                } else {
                    null
                }
            }

            "mow/mow", "walk/0", "mow/mow_sweat" -> "mow/rotation".takeIf { n }
            else -> super.findRotationAnim(walkAnim, n)
        }
    }

    override fun onEvent(event: Any?) {
        handleEvent(event as AnimationPlayer.SceneEvent)
    }

    fun handleEvent(event: AnimationPlayer.SceneEvent) {

    }

    private fun setMowing(shown: Boolean) {
        // The field records whether the mower is carried; onReset clears it along with the
        // listener.
        mowing = shown
        if (shown) {
            val dx = -30f
            val dy = 90f
            // The grip offset (-30, 90) is rotated by -162, the same value passed as the item's
            // last argument.
            val at = Point2(dx, dy).rotate(-162f)
            getHuman().setCarryItem(1, 1, "mower", null, 0.0f, -1.0f, at, Point2(0.0f), 0.0f, 162f)

        } else {
            getHuman().removeItem("mower")
        }
    }

    inner class MowAction(private val distance: Int) : Command() {
        override fun getLabel(): String {
            return "mows($distance)"
        }

        override fun start() {
            // The stroke's length is measured from this point.
            val trackTime = getPosition()
            mowerPos = trackTime

            val animationName = "mow/mow"
            val track = tracker.playAnimation(
                0, AnimationParams(
                    animationName, true,
                    mixDuration = 0.0f
                )
            )

            // A random mow sound plays at start and again on each track event of type 3.
            stateMachine.playSoundWithVolume(Random.pick(mowNames) + ".ogg", volume = 1.0f)

            checkNotNull(track)
            val soundVolume = 1.0f
            track.setListener { _, type, _, _ ->
                if (type == 3) {
                    stateMachine.playSoundWithVolume(Random.pick(mowNames) + ".ogg", volume = soundVolume)
                }
            }
        }

        override fun update(dt: Float) {
            val scale = DirectionUtils.signOf(getActorDirection())
            val moveSpeed = spineObject.moveSpeed
            // When the clip has no move speed, a fixed factor of 6 replaces the factory's
            // acceleration.
            val speedScale = if (moveSpeed > 0f) commandFactory.getAcceleration() else 6f
            // Movement is along x only, with its sign taken from the facing direction.
            val vector = Point2((moveSpeed * scale), 0f)

            commandFactory.moveBy(vector, speedScale, dt)

            val dist = abs(getActor().worldX - mowerPos.toArray()[0])
            // For example, MowAction(75) starting at x 200 ends once x reaches 125 or 275.
            if (finished4 || elapsedSec > 180f || dist >= distance) {
                finish()
            }
        }

    }

    override fun getBlendTime(cur: String, next: String): Float {
        // Leaving mow_finish2 blends in 0.1; entering mow_start2 cuts in with no blend.
        val finish = setOf("mow/mow_finish2").contains(cur)
        if (finish) {
            return 0.1f
        }
        val start = setOf("mow/mow_start2").contains(next)
        if (start) {
            return 0.0f
        }
        return super.getBlendTime(cur, next)
    }

    inner class ShowMowerAction(private val shown: Boolean) : Command() {
        override fun getLabel(): String {
            return "showMower"
        }

        override fun start() {
            setMowing(shown)

            finish()
        }
    }

    inner class BeginLineAction : Command() {
        override fun getLabel(): String {
            return "beginLine"
        }

        override fun start() {
            // Later idles measure against this point to decide when to turn.
            lastPos = getPosition()
            finish()
        }
    }

    companion object {
        private val mowNames = ArrayHelper.create("mow_", 5, 1)
    }
}
