/*
 * Runs a two-actor swing scene on a tree. Grandpa's script (actor A) and grandma's script (actor
 * B) take turns, and each turn adds one to a shared counter. Half of that counter picks the next
 * clip: the start clip at zero, a finish clip plus a completion callback once it reaches the
 * random cycle length, a transition into the mega variant at the optional mega step, and the
 * default loop otherwise. Grandma is attached behind the trunk on init and is detached again
 * before start and on her completion. The two inner tasks place each actor at the tree, and
 * grandpa's task also holds the scene's single swing owner slot while it runs.
 */
package app.grandma

import app.arena.ArenaTarget
import app.arena.ScriptArenaActor
import app.command.NamedAnimationCommand
import command.StepCommand
import actor.command.ExitCommand
import app.village.grandma.GrandmaActor
import app.village.grandma.GrandmaScript
import grandpa.Grandpa
import grandpa.GrandpaScene2
import app.village.human.GoTargetHumanCommand
import random.RandomSource
import script.Script
import village.tree.TreeActor
import village.LeaveTarget
import app.walk.LevelLookup

class SwingBehavior(
    val grandpa: Grandpa,
    private val grandma: GrandmaActor
) : VillageActorBase(grandpa, grandma) {

    /**
     * Recomputed at each even counter value, so it stays the same for the two turns that share one
     * half step; it is true only on the half step equal to megaStep.
     */
    private var atMegaPoint = false
    /**
     * Set to true at the first mega point and never cleared, so every later default and finish
     * clip uses the mega variant.
     */
    private var isMega = false

    val swingsFolder = "swings"
    var repeatCount = 1
        private set

    private var anchorType = LevelLookup.AreaType.TREE
    /**
     * Used as the node id by both tasks.
     */
    private val reach = 8

    /** Number of half-counter steps before the swing finishes. */
    private val cycleLength: Int
    private var finishAnim = "swings/finish"
    /**
     * Picked again at random in onInit; only grandma's mega finish reads it, while grandpa's mega
     * finish uses a fixed name.
     */
    private var finishMegaAnim = "swings/finish_mega"
    private val megaStep: Int

    init {
        val rng = RandomSource.global
        cycleLength = rng.nextInt(3, 15)
        // When the random float is below 0.5, the mega point falls mid-cycle; -1 means there is
        // none. Example: cycleLength 6 gives megaStep 3, so the mega transition plays on counters
        // 6 and 7, the mega loop plays from counter 8, and the finish plays at counter 12.
        megaStep    = if (rng.nextFloat() < 0.5f) cycleLength / 2 else -1
    }

    /**
     * Looked up from the scene on every access instead of being stored.
     */
    val animPlayer: TreeActor get() = scene.valueHolder.getTree()

    // ── Animation helpers ────────────────────────────────────────────────────

    private fun finishAnimation() =
        if (isMega) "swings/finish_mega" else "swings/finish"

    private fun defaultAnimation() =
        if (isMega) "swings/default_mega" else "swings/default"

    // ── Completion callbacks ─────────────────────────────────────────────────

    private fun completeSwingTask(s: ScriptArenaActor, script: Script) {
        s.getActor().finishActivity()
        s.finish()
    }

    /**
     * No-op callback that grandma queues together with her start clip.
     */
    private fun ignoreScript(script: Script) {}

    /** Takes grandma off the tree before finishing. */
    private fun clearAndComplete(s: ScriptArenaActor, script: Script) {
        // The check means grandma is detached only if she is still on the tree.
        if (animPlayer.hasAttached(grandma)) animPlayer.detach(grandma)
        s.getActor().finishActivity()
        s.finish()
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    override fun onBeforeStart() {
        if (animPlayer.hasAttached(grandma)) animPlayer.detach(grandma)
        // Resets the tree to idle before the swing begins.
        animPlayer.setAnimation("idle")
    }

    override fun onInit() {
        scene.valueHolder.setSwingActive(true)
        finishAnim     = "swings/finish"
        finishMegaAnim = if (RandomSource.global.nextBoolean()) "swings/finish_mega" else "swings/finish_mega2"
        animPlayer.attach(grandma, "behind_trunk", "behind_trunk")
    }

    override fun onThinkingA(s: ScriptArenaActor) {
        // Throws IllegalArgumentException unless actor A's turn comes from a grandpa scene script.
        require(s is GrandpaScene2)
        // The counter starts at -1, so the first turn makes it 0. Both actors add one, so they see
        // the same halfCounter within a pair of turns, and onCounterStep runs on the even values.
        setCounter(counter + 1)
        // Branch order matters: start wins at half step 0, and the finish is checked before the
        // mega point.
        when {
            halfCounter == 0 -> {
                s.addCommand(StepCommand())
                s.addCommand(SwingAnimation("swings/start"))
            }
            halfCounter >= cycleLength -> {
                s.addCommand(StepCommand())
                if (isMega) {
                    s.addCommand(SwingAnimation("swings/finish_mega"))
                } else {
                    // The override makes the tree play the plain finish clip when this command
                    // starts.
                    s.addCommand(SwingAnimation(finishAnim).apply { setOverrideAnim("swings/finish") })
                }
                // Added after the finish clip; it ends grandpa's activity and finishes his script.
                s.addCallback({ completeSwingTask(s, it) })
            }
            atMegaPoint -> {
                s.addCommand(StepCommand())
                s.addCommand(SwingAnimation("swings/default_to_mega"))
            }
            else -> {
                s.addCommand(StepCommand())
                s.addCommand(SwingAnimation(defaultAnimation()))
            }
        }
    }

    override fun onThinkingB(s: ScriptArenaActor) {
        require(s is GrandmaScript)
        setCounter(counter + 1)
        when {
            halfCounter == 0 -> {
                s.addCommand(StepCommand())
                s.addCallback({ ignoreScript(it) })
                s.playAnimation("swings/start")
            }
            halfCounter >= cycleLength -> {
                s.addCommand(StepCommand())
                // A mega finish uses the clip picked in onInit; otherwise the plain finish name is
                // used.
                s.playAnimation(if (isMega) finishMegaAnim else finishAnimation())
                // Unlike grandpa's completion, this one also takes grandma off the tree.
                s.addCallback({ clearAndComplete(s, it) })
            }
            atMegaPoint -> {
                s.addCommand(StepCommand())
                s.playAnimation("swings/default_to_mega")
            }
            else -> {
                s.addCommand(StepCommand())
                s.playAnimation(defaultAnimation())
            }
        }
    }

    override fun onCounterStep() {
        atMegaPoint = megaStep != -1 && halfCounter == megaStep
        // This holds for megaStep = cycleLength / 2 with a positive length; if it ever fails,
        // check throws IllegalStateException.
        if (atMegaPoint) check(megaStep < cycleLength)
        if (atMegaPoint) isMega = true
    }

    companion object

    // ── Animation wrapper ────────────────────────────────────────────────────

    inner class SwingAnimation(animName: String) :
        NamedAnimationCommand(animName) {

        private var overrideAnim: String? = null

        override fun onAnimationStart() {
            super.onAnimationStart()
            // Keeps the tree clip in step with grandpa's command, using the override if one is set
            // and the command's own name otherwise.
            animPlayer.setAnimation(overrideAnim ?: animName)
        }

        fun setOverrideAnim(s: String) { overrideAnim = s }
    }

    // ── Grandma task ─────────────────────────────────────────────────────────

    inner class GoSwingTask : ArenaTarget() {
        /**
         * Same setup as the grandpa task except for the opposite z offset.
         */
        init {
            setDirection2(repeatCount)
            setNodeId(reach)
            setZOffset(-1f)
            setPinned(true)
        }

        override fun createRenderer(): Script = GoSwingState()

        inner class GoSwingState : GrandmaScript("go") {

            override fun onIdle() {
                // Grandma stays only while both actors are still in the swings activity; otherwise
                // she walks to a pinned leave target and exits.
                if (human.isActivityActive(swingsFolder) &&
                    grandpa.isActivityActive(swingsFolder)) {
                    // She plays the idle clip only once grandpa is going to the swings; before
                    // that, this idle turn queues nothing.
                    if (grandpa.getGoingActivity2() == swingsFolder) {
                        playAnimation("idle/0")
                    }
                } else {
                    val target = LeaveTarget()
                    target.setPinned(true)
                    addChild(GoTargetHumanCommand(target))
                    addCommand(ExitCommand())
                }
            }

            override fun onStart() { human.enterGoingActivity2() }
            override fun isNonRotationAnim(baseAnim: String) = false
        }
    }

    // ── Grandpa task ─────────────────────────────────────────────────────────

    inner class GrandpaSwingTask : ArenaTarget() {
        init {
            setNodeId(reach)
            setZOffset(1f)
            setDirection2(repeatCount)
            setPinned(true)
        }

        /**
         * Offered only while no grandpa holds the swing.
         */
        override fun isAvailable() = scene.valueHolder.getSwingOwner() == null
        override fun createRenderer(): Script = GrandpaSwingState()

        inner class GrandpaSwingState : GrandpaScene2("grandpa_swings") {

            override fun onIdle() {
                if (human.isActivityActive(swingsFolder) &&
                    grandpaPos.isActivityActive(swingsFolder)) {
                    if (grandpaPos.getGoingActivity2() == swingsFolder) {
                        playAnimation("mini_scene/scratch_head")
                    } else {
                        // If grandpa is not yet going to the swings, this behavior is run through
                        // a callback instead of the head-scratch clip.
                        addCallback({ onScratchComplete(this@SwingBehavior, it) })
                    }
                } else {
                    val target = LeaveTarget()
                    target.setPinned(true)
                    addChild(GoTargetHumanCommand(target))
                    addCommand(ExitCommand())
                }
            }

            override fun onStart() {
                // Throws IllegalStateException naming the current owner, so two grandpa tasks
                // never hold the swing at once.
                if (arena.valueHolder.getSwingOwner() != null) error("owner=${arena.valueHolder.getSwingOwner()?.name}")
                arena.valueHolder.setSwingOwner(grandpaPos)
                human.enterGoingActivity2()
            }

            override fun doFinish() {
                // Clears the slot so that isAvailable returns true again.
                arena.valueHolder.setSwingOwner(null)
            }

            private fun onScratchComplete(behavior: SwingBehavior, script: Script) {
                runBehavior(behavior)
            }

            override fun isNonRotationAnim(baseAnim: String) = false
        }
    }
}
