/*
 * Builds a one-off grandpa scene from a variant index from 0 to 5, where each index picks an
 * action class that is built through the registry filled in init. Variants 0, 3, 4 and 5 are
 * mini-scenes: they change grandpa's skin and queue a single MiniSceneAction, which shows him by
 * the door, plays one animation and hides him again. Variants 1 and 2 walk a nav route to node 20,
 * feed the chickens twice and walk back before waiting on the door. Both paths end with EndAction.
 * The feedPending flag is shared with FeedChickenAction so that each feeding places the chickens
 * once.
 */
package grandpa

import color.ColorConverter
import color.ColorTransformUtils
import app.command.Command
import command.CommandRegistry
import geometry.Color2
import geometry.Point2
import geometry.Vector3
import app.arena.EndAction
import math.MathUtils
import actor.command.ScriptedWalk
import actor.command.WaitDoorCommand

class GrandpaSingleAction(
    private val variant: Int,
) : ActorSceneBase("grandpa_single_action") {
    /**
     * Set back to true at each FeedChickenAction start and cleared once that feeding has placed
     * the chickens.
     */
    private var feedPending = true
    /**
     * Filled in init, before buildSequence calls create on it.
     */
    private val actionRegistry = CommandRegistry()
    /**
     * Any walk animation named here gets the fixed rotation "rotation/0" in findRotationAnim.
     */
    private val walkAnimations = arrayOf(
        "mini_scene/shake_ones_fist",
        "feed_chicken",
        "schaman",
        "mini_scene/go_out_with_a_gun",
        "mini_scene/peep_out",
        "mini_scene/peep_out_candle"
    )

    init {
        actionRegistry.register(ShakeOnesFistAction::class) {
            ShakeOnesFistAction()
        }
        actionRegistry.register(FeedChickenAction::class) {
            FeedChickenAction()
        }
        actionRegistry.register(GoOutWithGunAction::class) {
            GoOutWithGunAction()
        }
        actionRegistry.register(PeepOutAction::class) {
            PeepOutAction()
        }
        actionRegistry.register(PeepOutCandleAction::class) {
            PeepOutCandleAction()
        }
    }

    /**
     * Mini-scene animations start with a blend time of 0, so they cut straight in instead of
     * blending from the current pose.
     */
    override fun getBlendTime(cur: String, next: String): Float {
        return when (next) {
            "mini_scene/go_out_with_a_gun",
            "mini_scene/peep_out_candle",
            "mini_scene/peep_out",
            "mini_scene/shake_ones_fist" -> 0f
            else -> super.getBlendTime(cur, next)
        }
    }

    override fun onIdle() {
    }

    /**
     * Variants 0 (fist) and 3 (gun) give 0.1, and every other variant gives 0.
     */
    override val scale: Float
        get() = when (variant) {
            0, 3 -> 0.1f
            else -> 0f
        }

    override fun buildSequence() {
        // Grandpa starts hidden at node 2, offset by 2 in z, until a queued command places and
        // shows him.
        val cell = nav.getNode(2).position
        arenaActor.worldX = cell.values[0]
        arenaActor.worldZ = cell.values[1] + 2
        arenaActor.isVisible = false
        val doorCells = listOf(9, 0, 1, 3)
        // The variant indexes this array directly, so any value outside 0..5 throws. For example,
        // variant 2 gives FeedChickenAction, the same as variant 1.
        val actionClass = arrayOf(
            ShakeOnesFistAction::class,
            FeedChickenAction::class,
            FeedChickenAction::class,
            GoOutWithGunAction::class,
            PeepOutAction::class,
            PeepOutCandleAction::class,
        )[variant]
        val treeActionClasses = listOf(
            ShakeOnesFistAction::class,
            GoOutWithGunAction::class,
            PeepOutAction::class,
            PeepOutCandleAction::class,
        )
        // Mini-scenes queue only their own action, which places and hides the actor itself, so no
        // walk is built.
        if (treeActionClasses.contains(actionClass)) {
            arena.grandpa.skin = "cloth/naked_flowers"
            add(actionRegistry.create(actionClass))
        } else {
            val doorCell = doorCells.random()
            var cellIndex = doorCell
            if (actionClass == FeedChickenAction::class) {
                cellIndex = 20
            }
            // Finds a path from the node nearest offsetPosition to the target node. checkNotNull
            // throws IllegalStateException if no path exists.
            val route = checkNotNull(nav.findPath(nav.findNearestNode(offsetPosition), cellIndex))
            setDirection()
            // The walk starts at index 1 because route[0] is the node grandpa is already nearest
            // to. For a four-node route, he walks to 1, 2 and 3.
            for (i in 1..<route.size) {
                add(ScriptedWalk(route[i]))
            }
            // The feeding is queued twice, once from the registry and once directly. Each start
            // sets feedPending again, so the chickens are placed a second time.
            add(actionRegistry.create(actionClass))
            if (actionClass == FeedChickenAction::class) {
                add(
                    FeedChickenAction()
                )
            }
            // The return walk retraces the route from its second-to-last node down to route[0].
            // For four nodes that is 2, 1, 0. A one-node route runs neither loop.
            for (i in route.size - 2 downTo 0) {
                add(ScriptedWalk(route[i]))
            }
            add(
                WaitDoorCommand()
            )
            add(getCommandState())
        }
        add(
            EndAction()
        )
    }

    /**
     * Any listed animation returns before the base lookup is consulted.
     */
    override fun findRotationAnim(
        walkAnim: String,
        top: Boolean
    ): String? {
        for (animation in walkAnimations) {
            if (walkAnim == animation) {
                return "rotation/0"
            }
        }
        return super.findRotationAnim(walkAnim, top)
    }

    /** Grandpa steps out for his walk facing direction 1. */
    private fun setDirection() {
        setActorDirection(1)
    }

    /** Ends a mini-scene: drops the fixed depth the mini-scene gave grandpa. */
    private fun leaveMiniScene() {
        arenaActor.pseudoZ = Float.NaN
    }

    /**
     * Runs one door mini-scene. start puts grandpa at node 2, shifted by -100 in x, -25 in y and
     * +2 in z, facing direction 2. It then shows him at a fixed pseudoZ, plays animName on track 0
     * and starts the matching door transition with its idle animation.
     */
    abstract inner class MiniSceneAction(
        private val animName: String,
        private val doorName: String,
    ) : Command() {
        override fun start() {
            val cell = nav.getNode(2).position
            arenaActor.worldX = cell.values[0] - 100
            arenaActor.worldY = -25f
            arenaActor.worldZ = cell.values[1] + 2
            setActorDirection(2)
            arenaActor.isVisible = true
            arenaActor.pseudoZ = 1219f
            // Clears the stored name on track 0 before playNamed starts the new animation there.
            arenaActor.trackNames[0] = ""
            tracker.playNamed(0, animName, false)
            arena.sceneNodes.playDoorTransition(doorName, speedScale)
            arena.sceneNodes.playDoorAnimation("idle", speedScale, true)
            // Both vectors are built from zeros, so the root bone is set to (0, 0).
            val point = Vector3(0f)
            val cellPoint = Point2(0f)
            point.data[0] = cellPoint.values[0]
            point.data[2] = cellPoint.values[1]
            spineObject.setBonePosition("root", Point2(point.data[0], point.data[2]))
        }

        /**
         * Once track 0 is gone or complete, grandpa goes back to node 2 at y 0 without the z
         * offset. He is hidden, his pseudoZ is cleared and the command finishes.
         */
        override fun update(dt: Float) {
            val trackEntry = arenaActor.trackAt(0)
            if (trackEntry == null || trackEntry.isComplete
            ) {
                val cell = nav.getNode(2).position
                arenaActor.worldX = cell.values[0]
                arenaActor.worldY = 0f
                arenaActor.worldZ = cell.values[1]
                arenaActor.isVisible = false
                leaveMiniScene()
                finish()
                return
            }
        }
    }

    /**
     * Plays feed_chicken on track 0 and drops the chickens at node 25 partway through.
     */
    inner class FeedChickenAction : Command() {
        override val name: String
            get() = "feedChicken"

        override fun start() {
            feedPending = true
            tracker.playNamed(0, "feed_chicken", false)
        }

        override fun update(dt: Float) {
            val trackEntry = arenaActor.trackAt(0)
            if (feedPending && trackEntry != null) {
                val progress = trackEntry.trackTime / trackEntry.trackDuration
                // Chickens are placed once progress passes 15 percent of the track. For a 2-second
                // track, that happens after 0.3 s. With no track entry, they are never placed and
                // the command finishes.
                if (progress > 0.15f) {
                    arena.chickenFlock.placeChickens(nav.getNode(25).position)
                    feedPending = false
                }
            }
            if (trackEntry == null || trackEntry.isComplete) finish()
        }
    }

    /**
     * These subclasses only fix the animation name, door name and command name.
     */
    inner class ShakeOnesFistAction : MiniSceneAction(
        "mini_scene/shake_ones_fist",
        "shake one's fist",
    ) {
        override val name: String
            get() = "fist"
    }

    inner class GoOutWithGunAction : MiniSceneAction(
        "mini_scene/go_out_with_a_gun",
        "go out with a gun",
    ) {
        override val name: String
            get() = "gun"
    }

    inner class PeepOutAction : MiniSceneAction(
        "mini_scene/peep_out",
        "peep_out",
    ) {
        override val name: String
            get() = "peepOut"
    }

    /**
     * Works like the other mini-scenes but drives the candle lighting every frame and resets the
     * color transform when it ends.
     */
    inner class PeepOutCandleAction : MiniSceneAction(
        "mini_scene/peep_out_candle",
        "peep_out_candle",
    ) {
        override val name: String
            get() = "peepOutCandle"

        override fun update(dt: Float) {
            val trackEntry = arenaActor.trackAt(0)
            if (trackEntry == null) {
                finish()
                return
            }
            if (trackEntry.isComplete) {
                val cell = nav.getNode(2).position
                arenaActor.worldX = cell.values[0]
                arenaActor.worldY = 0f
                arenaActor.worldZ = cell.values[1]
                arenaActor.isVisible = false
                resetColorTransform()
                leaveMiniScene()
                finish()
                return
            }
            val progress = trackEntry.trackTime / trackEntry.trackDuration
            // Candle light fades in, flickers and fades out over the animation
            val intensity = MathUtils.smoothStep(progress, 0.0f, 13f / 110f) *
                MathUtils.smoothStep(progress, 1.0f, 197f / 220f) *
                ColorConverter.flicker(elapsedSeconds, 30f, 0.25f)
            // The flame is orange, and its alpha carries the intensity.
            val flameColor = Color2(1.0f, 0.6f, 0.1f, intensity)
            // The brightness derived from the sun's elevation serves as the blend factor below.
            val sourceDaylightColor =
                ColorConverter.toBrightness(worldModel.context.getPositions().sun.elevation.toFloat())
            val baseColorTransform = spineObject.requestColorTransform()
            // The copy is made before updateColorTransform receives baseColorTransform, so
            // baseCandleColor keeps the values from before that call.
            val baseCandleColor =
                ColorTransformUtils.copy(baseColorTransform)
            worldModel.context.updateColorTransform(
                baseColorTransform,
                arenaActor.worldZ,
                "light"
            )
            val flameRgb = Vector3(flameColor.values[0], flameColor.values[1], flameColor.values[2])
            val flameAlpha = flameColor.values[3]
            // The flame RGB is scaled by its alpha and then halved. At intensity 1 this gives
            // (0.5, 0.3, 0.05), and at 0.5 it gives (0.25, 0.15, 0.025).
            val premultipliedRgb = Vector3(
                flameRgb.data[0] * flameAlpha,
                flameRgb.data[1] * flameAlpha,
                flameRgb.data[2] * flameAlpha
            )
            val halfRgb = Vector3(
                premultipliedRgb.data[0] * 0.5f,
                premultipliedRgb.data[1] * 0.5f,
                premultipliedRgb.data[2] * 0.5f
            )
            // The body tint blends the base multiplied by the half-strength flame with the copied
            // base, using the daylight brightness as the factor.
            spineObject.setColorTransform(
                ColorTransformUtils.interpolate(
                    ColorTransformUtils.multiply(
                        baseColorTransform,
                        Color2(halfRgb, 1.0f)
                    ),
                    baseCandleColor,
                    sourceDaylightColor
                )
            )
            spineObject.applyColorTransform()
            // The candle and flame slots get the base multiplied by a flat 1.75 in each channel,
            // with the flame intensity as alpha.
            spineObject.setSlotColorTransform(
                "candle",
                ColorTransformUtils.multiply(
                    baseColorTransform,
                    Color2(Vector3(1.75f), flameColor.values[3])
                ),
                true
            )
            spineObject.setSlotColorTransform(
                "flame",
                ColorTransformUtils.multiply(
                    baseColorTransform,
                    Color2(Vector3(1.75f), flameColor.values[3])
                ),
                true
            )
            // The glare multiplies the flame color by 1.75, giving (1.75, 1.05, 0.175), at 0.6 of
            // the flame's alpha.
            val glareRgb = Vector3(flameColor.values[0], flameColor.values[1], flameColor.values[2])
            spineObject.setSlotColorTransform(
                "fx_0003_glare_2",
                ColorTransformUtils.multiply(
                    baseColorTransform,
                    Color2(
                        Vector3(
                            glareRgb.data[0] * 1.75f,
                            glareRgb.data[1] * 1.75f,
                            glareRgb.data[2] * 1.75f
                        ),
                        flameColor.values[3] * 0.6f
                    )
                ),
                true
            )
        }
    }

    companion object
}
