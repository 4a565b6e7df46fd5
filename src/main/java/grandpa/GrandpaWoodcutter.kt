/*
 * Scripts grandpa's woodcutter scene, in which he chops wood a random number of times, gathers the
 * firewood and walks off. onStart queues the whole command list in advance. CollectWoodAction
 * later lifts grandpa's pseudoZ and shows the firewood item, and onDispose puts pseudoZ back to
 * NaN and removes the item. The target and tracker are backed by the inner WoodcutterSetup and
 * WoodcutterAnimator. Both the target setup and the collect step use navigator node 35.
 */
package grandpa

import kotlin.random.Random
import geometry.Point2
import script.Script
import actor.command.DelayAction
import actor.command.ExitCommand
import actor.command.ScriptedWalk
import actor.command.WaitDoorCommand
import app.arena.AnimationPlayer
import app.arena.ArenaActor
import app.arena.ArenaTarget
import app.arena.ScriptArenaActor
import app.arena.SpineAnimationPlayer
import app.command.Command
import app.command.NamedAnimationCommand
import app.command.PlayAnimationCommand
import app.village.human.TurnCommand
import landscape.spine.AnimationParams
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.sqrt

class GrandpaWoodcutter : GrandpaScene2("grandpa_woodcutter"), AnimationPlayer.EventListener {
    private fun setupFirewood() {
        val firewood = ArenaActor(this.sceneContext)
        firewood.visible = false
        firewood.name = "firewood"
        firewood.prefix = "grandpa"
        firewood.label = "grandpa"
        firewood.setSlotNames(arrayOf("firewood.skel"))
        firewood.poseAnimation = "animation"
        firewood.scale = 1f
        // The loaded firewood actor starts hidden and is attached to the container only by
        // addFirewoodToWorld.
        firewood.load { callback -> addFirewoodToWorld(firewood, callback) }
    }

    private fun addFirewoodToWorld(firewood: ArenaActor, callback: ArenaActor) {
        if (!this.actorModel.pending) {
            this.actorModel.getContainer().addChild(firewood)
        }
    }

    override fun onInit() {
        super.onInit()
        setupFirewood()
    }

    override fun onDispose() {
        this.animationEvents.detach(this)
        this.human.removeItem("firewood")
        // Resets the pseudoZ that CollectWoodAction.start set, so the override does not outlive
        // the scene.
        this.grandpa.pseudoZ = Float.NaN
    }

    override fun onStart() {
        addCommand(PlayAnimationCommand("woodcutter/choop_wood_start"))
        // Upper bound is exclusive, so there are 8 to 14 chop rounds.
        val repeatCount = Random.nextInt(8, 15)
        for (i in 0 until repeatCount) {
            // A roll of 0 or 1 picks one of two fail clips, each with the fail sound. Rolls 2 to 4
            // pick a normal chop, so about three rounds in five succeed.
            when (Random.nextInt(0, 5)) {
                0 -> {
                    val animCmd = NamedAnimationCommand("woodcutter/choop_wood_fail")
                    animCmd.sound = this.sceneContext.loadSound("chop_fail.ogg")
                    addCommand(animCmd)
                }
                1 -> {
                    val animCmd = NamedAnimationCommand("woodcutter/choop_wood_fail_2")
                    animCmd.sound = this.sceneContext.loadSound("chop_fail.ogg")
                    addCommand(animCmd)
                }
                else -> {
                    val animCmd = NamedAnimationCommand("woodcutter/choop_wood")
                    animCmd.sound = this.sceneContext.loadSound("chop.ogg")
                    addCommand(animCmd)
                    // A successful chop adds an idle pause at level 1, or at level 2 when mood is
                    // below 0.33.
                    if (this.grandpaState.level() == 1 || (this.grandpaState.level() == 2 && this.mood.value() < 0.33f)) {
                        addCommand(NamedAnimationCommand("woodcutter/choop_wood_idle"))
                    }
                }
            }
            // The threshold falls as the fraction rises. Fraction 0 gives 0.5, fraction 0.75 gives
            // sqrt(0.25) times 0.5, which is 0.25, and fraction 1 gives 0. A mood below the
            // threshold adds a sweat clip to that round.
            val sweatThreshold = sqrt(1f - this.grandpaState.fraction()) * 0.5f
            if (this.mood.value() < sweatThreshold) {
                addCommand(PlayAnimationCommand("woodcutter/choop_sweat"))
            }
        }
        addCommand(PlayAnimationCommand("woodcutter/choop_wood_finish"))
        // Collecting comes after the finish clip, and turning and walking away follow it.
        addCommand(CollectWoodAction())
        addCommand(TurnCommand(2))
        addCommand(DelayAction(2))
        addCommand(ScriptedWalk(2))
        addCommand(WaitDoorCommand())
        addCommand(buildCommand())
        addCommand(ExitCommand())
    }

    override fun resolveWalkAnim(animationName: String, nullableName: Boolean): String? {
        // The finish and collect clips always resolve to "rotation/0" whatever nullableName is.
        // Every other name goes to the base rule.
        if (animationName != "woodcutter/choop_wood_finish" && animationName != "woodcutter/choop_wood_collect") {
            return super.resolveWalkAnim(animationName, nullableName)
        }
        return "rotation/0"
    }

    override fun onEvent(e: Any?) {
    }

    /**
     * Built on first access of target, so WoodcutterSetup is made only when the base class asks
     * for it.
     */
    private val lazySetup by lazy { WoodcutterSetup() }
    private val animator = WoodcutterAnimator(this)

    override val target: ArenaTarget get() = lazySetup

    override val tracker: WoodcutterAnimator get() = animator

    override fun onIdle() {
    }

    companion object

    inner class WoodcutterAnimator(script: ScriptArenaActor) : SpineAnimationPlayer(script) {
        override fun playAnimation(layer: Int, data: AnimationParams): SpineTrackEntry {
            val entry = super.playAnimation(layer, data)
            // Turns a null track entry from the base player into an IllegalStateException, so
            // callers always get a non-null entry.
            return checkNotNull(entry)
        }
    }

    inner class CollectWoodAction : Command() {
        private val label = "collect"

        override fun getLabel(): String = label

        private fun showFirewoodChop() {
            this@GrandpaWoodcutter.human.placeItem(
                1,
                3,
                "firewood",
                null,
                0f,
                1f,
                Point2(0f),
                Point2(-10f, -91f),
                0.5f
            )
        }

        override fun start() {
            // Plays the collect clip on layer 0, the same clip resolveWalkAnim maps to
            // "rotation/0".
            this@GrandpaWoodcutter.tracker.playNamed(0, "woodcutter/choop_wood_collect", false)
            // Takes the second component of the node-35 point and adds 1, so grandpa sorts just
            // past the spot the target is pinned to.
            this@GrandpaWoodcutter.grandpa.pseudoZ = this@GrandpaWoodcutter.navigator.within(35).toPoint().toArray()[1] + 1f
        }

        override fun update(delta: Float) {
            // Passes showFirewoodChop to scheduleAt with offset 0 and the frame delta on each
            // update.
            scheduleAt(0, delta, ::showFirewoodChop)
        }
    }

    private inner class WoodcutterSetup : ArenaTarget() {
        init {
            // Node 35 is the same node CollectWoodAction uses for grandpa's pseudoZ.
            this.nodeId = 35
            this.zOffset = -1f
            this.direction2 = 1
            this.pinned = true
        }

        override fun createRenderer(): Script {
            // The scene object itself serves as the renderer script for this target.
            return this@GrandpaWoodcutter
        }
    }
}
