/*
 * Stages a clapping game between the grandpa and grandma actors. pickPlacement chooses a side
 * count and an area type, and the two ArenaTarget inner classes use these to pin each actor and
 * supply its animation script. onThinkingA drives the grandpa script and onThinkingB drives the
 * grandma script, and counter parity lets only one of them act per step. Each ordinary turn queues
 * a ClapTrack whose speed grows with counter. Once halfCounter reaches applauseThreshold, both
 * play confused and consolation animations and hand control back through extractAI, and each
 * script's onIdle then walks its actor off and exits.
 */
package app.grandma

import actor.command.ExitCommand
import app.arena.ArenaTarget
import app.arena.ScriptArenaActor
import app.command.ClearQueueCommand
import app.command.Command
import app.ids.RandomPicker
import app.village.grandma.GrandmaActor
import app.village.grandma.GrandmaScript
import app.village.human.GoTargetHumanCommand
import app.walk.LevelLookup
import grandpa.Grandpa
import grandpa.GrandpaScene2
import kotlin.math.floor
import kotlin.random.Random
import landscape.spine.AnimationParams
import script.Script
import util.DirectionUtils
import village.VillageTarget

/**
 * applauseThreshold and isGrandmaLaughing are drawn once at construction and stay fixed. count and
 * placement change only through pickPlacement.
 */
class PattyCakeScene(
    grandpa: Grandpa,
    grandma: GrandmaActor,
) : VillageActorBase(grandpa, grandma) {

    private val grandpaActor = grandpa
    private val grandmaActor = grandma
    private val animPrefix: String = "patty_cake"

    /**
     * Passed to DirectionUtils and setDirection2. pickPlacement sets it to 1 or 2, and it stays 2
     * if pickPlacement is never called.
     */
    private var count = 2
    private var placement = LevelLookup.AreaType.ABOVE_ROAD

    // rounds played before the clapping game ends
    private val applauseThreshold = Random.nextInt(5, 20)

    /**
     * True with probability 0.7. It picks the confused and consolation variants, whether grandma
     * dances or laughs at the end, and whether grandpa speaks a line instead.
     */
    private val isGrandmaLaughing = Random.nextDouble() < 0.7

    fun getAnimPrefix(): String = animPrefix

    fun getGrandpaActor(): Grandpa = grandpaActor

    fun getCount(): Int = count

    fun getPlacementData(): LevelLookup = getScene().getMask().lookup(placement)

    fun isLaughing(): Boolean = isGrandmaLaughing

    inner class GrandmaTarget : ArenaTarget() {
        init {
            setDirection2(DirectionUtils.directionFor(count))
            nodeId = placementOffset()
            // Grandpa keeps xOffset 0, so grandma stands 83 units times the direction's x factor
            // away from him.
            xOffset = DirectionUtils.xOffsetFor(count) * 83.0f
            // Subtracts the second entry of body.size from the area bottom and adds 1. For
            // example, bottom 400 and size 120 give 281.
            zOffset = getPlacementData().bottom - getScene().landscape.findPosition(nodeId).body.size[1] + 1
            isPinned = true
        }

        override fun createRenderer(): Script = GrandmaPattyCakeAnim()

        private inner class GrandmaPattyCakeAnim :
            GrandmaScript("grandma-patty-cake") {
            // Treats the patty_cake, dance and idle animations as rotating and defers every other
            // animation to the base script.
            override fun isNonRotationAnim(baseAnim: String): Boolean =
                if (baseAnim.startsWith("patty_cake") ||
                    baseAnim.startsWith("dance") ||
                    baseAnim.startsWith("idle")
                ) false else super.isNonRotationAnim(baseAnim)

            override fun onIdle() {
                // Both actors still being in the activity means the game is running. Grandma idles
                // only while grandpa's going activity is the game.
                if (human.isActivityActive(animPrefix) && grandpaActor.isActivityActive(animPrefix)) {
                    if (grandpaActor.getGoingActivity2() == animPrefix) {
                        addPlay("idle/0")
                    }
                } else {
                    // The game has ended. The laughing variant dances in three queued parts, and
                    // then grandma walks to a pinned village target and exits, in queue order.
                    if (isLaughing()) {
                        addPlay("dance/happy/start")
                        addPlay("dance/happy/default")
                        addPlay("dance/happy/end")
                    }
                    val t = VillageTarget()
                    t.isPinned = true
                    addHumanCommand(GoTargetHumanCommand(t))
                    addCommand(ExitCommand())
                }
            }

            override fun onStart() {
                human.enterGoingActivity2()
            }
        }
    }

    inner class GrandpaTarget : ArenaTarget() {
        init {
            nodeId = placementOffset()
            setDirection2(count)
            xOffset = 0.0f
            zOffset = getPlacementData().bottom - getScene().landscape.findPosition(nodeId).body.size[1] + 1
            isPinned = true
        }

        override fun createRenderer(): Script = GrandpaPattyCakeAnim()

        private inner class GrandpaPattyCakeAnim :
            GrandpaScene2("grandpa-patty-cake") {
            override fun isNonRotationAnim(baseAnim: String): Boolean =
                if (baseAnim.startsWith("patty_cake")) false else super.isNonRotationAnim(baseAnim)

            override fun onIdle() {
                // While the game runs but grandpa's going activity differs, a queued callback
                // registers this scene through setPattyCakeScene.
                if (human.isActivityActive(animPrefix) && grandpaPos.isActivityActive(animPrefix)) {
                    if (grandpaPos.getGoingActivity2() == animPrefix) {
                        addPlay("mini_scene/scratch_head")
                    } else {
                        addCallback {
                            setPattyCakeScene(this@PattyCakeScene)
                        }
                    }
                } else {
                    // Grandpa speaks a random line only in the non-laughing case, mirroring
                    // grandma's dance.
                    if (!isLaughing()) {
                        val line = app.ids.Random.pick(Grandpa.randomLine())
                        addPlay(line)
                    }
                    val t = VillageTarget()
                    t.isPinned = true
                    addHumanCommand(GoTargetHumanCommand(t))
                    addCommand(ExitCommand())
                }
            }

            override fun onStart() {
                human.enterGoingActivity2()
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun placementOffset(): Int = when (placement) {
        LevelLookup.AreaType.ABOVE_ROAD -> 0
        LevelLookup.AreaType.TREE -> 51
        else -> 0
    }

    /**
     * Wrapping the animation in a ClapTrack means its frame scale is computed when it plays, not
     * when it is queued.
     */
    private fun queueAnim(actor: ScriptArenaActor, anim: String) {
        actor.addCommand(ClapTrack(this, anim))
    }

    private fun confusedAnim(): String =
        if (isGrandmaLaughing) "patty_cake/confused" else "patty_cake/confused2"

    private fun consolationAnim(): String =
        if (isGrandmaLaughing) "patty_cake/consolation" else "patty_cake/consolation2"

    // clapping speeds up as the rounds go by
    private fun computeFrameScale(): Float {
        // Counter 10 with threshold 5 gives floor(5)/5 + 1 = 2, which scales to 3.0. Counter 0
        // gives 1.5.
        val speed = floor(counter / 2.0f) / applauseThreshold + 1
        return speed * 1.5f
    }

    private class ClapTrack(private val scene: PattyCakeScene, private val animName: String) : Command() {
        override fun getTrackName(): String = "clap"

        override fun play() {
            val entry = scriptArena.tracker.setAnimation(0, AnimationParams(animName, false, frameScale = scene.computeFrameScale()))
            entry?.setListener { _, eventType, _, eventName ->
                if (eventType == 5) {
                    val random = Random.nextInt(1, 10)
                    val soundId = when (eventName) {
                        "clap" -> "clap$random"
                        "clap_double" -> "clapd$random"
                        else -> null
                    }
                    if (soundId != null) {
                        scriptArena.stateMachine.playSound(soundId)
                    }
                }
            }
        }

        override fun update(duration: Float) {
            updateEntry(0, duration)
        }
    }

    private class GrandpaWinTrack(private val scene: PattyCakeScene, private val animName: String) : Command() {
        override fun getTrackName(): String = "grandpaWin"

        override fun play() {
            val entry = scriptArena.tracker.setAnimation(0, AnimationParams(animName, false))
            entry?.setListener { _, eventType, _, eventName ->
                if (eventType == 5 && eventName == "after_candy_pass") {
                    scriptArena.pseudoZTarget.pseudoZ = scene.sceneActor.arenaActor.worldZ - 1.0f
                }
            }
        }

        override fun update(duration: Float) {
            updateEntry(0, duration)
        }
    }

    fun pickPlacement() {
        count = if (Random.nextBoolean()) 1 else 2

        // Weights of 0.5 and 0.4 pick the area type, which then feeds placementOffset and
        // getPlacementData.
        val picker = RandomPicker(
            Pair(0.5f, LevelLookup.AreaType.ABOVE_ROAD),
            Pair(0.4f, LevelLookup.AreaType.TREE),
        )
        placement = picker.pick()
    }

    override fun onBeforeStart() {
        // Clears the depth override and detaches grandma if she is attached, so the first grandpa
        // turn, which attaches her, starts from a detached state.
        grandpaActor.pseudoZ = Float.NaN
        if (grandpaActor.hasAttachment(grandmaActor)) {
            grandpaActor.detachActor(grandmaActor)
        }
    }

    override fun onThinkingA(s: ScriptArenaActor) {
        // Throws IllegalArgumentException unless given the grandpa script. onThinkingB makes the
        // matching check for grandma.
        require(s is GrandpaScene2)
        // Grandpa acts only on odd counter values and grandma only on even ones. Each increments
        // counter, so their turns alternate.
        if (counter % 2 == 0) return
        counter++
        if (halfCounter == 0) {
            // On the first round, grandpa goes one depth unit below the scene actor and grandma is
            // attached to him at offset -75, 0.
            s.pseudoZTarget.pseudoZ = sceneActor.arenaActor.worldZ - 1.0f
            s.addPlay("patty_cake/start")
            grandpaActor.attachToContainer(grandmaActor, -75.0f, 0.0f)
        } else if (halfCounter >= applauseThreshold) {
            s.addCommand(ClearQueueCommand())
            queueAnim(s, confusedAnim())

            // Runs after the confused clap. It frees grandma if she is still attached and moves
            // grandpa one depth unit above the scene actor.
            s.addCallback {
                if (grandmaActor.hasOwner()) {
                    grandpaActor.detachActor(grandmaActor)
                }
                s.pseudoZTarget.pseudoZ = 1.0f + sceneActor.arenaActor.worldZ
            }

            s.addCommand(ClearQueueCommand())
            if (!isGrandmaLaughing) {
                // The non-laughing ending uses GrandpaWinTrack so that its after_candy_pass event
                // can shift depth again.
                s.addCommand(GrandpaWinTrack(this, consolationAnim()))
            } else {
                s.addPlay(consolationAnim())
            }

            // Clears the depth override after the consolation. The next callback then resets
            // playback and returns the script through extractAI.
            s.addCallback {
                s.pseudoZTarget.pseudoZ = Float.NaN
            }

            s.addCallback {
                s.arenaActor.resetPlayback()
                s.extractAI()
            }
        } else {
            s.addCommand(ClearQueueCommand())
            // In an ordinary round, whatever is queued is dropped and one more clap plays at the
            // current speed.
            queueAnim(s, "patty_cake/default")
        }
    }

    override fun onThinkingB(s: ScriptArenaActor) {
        require(s is GrandmaScript)
        if (counter % 2 != 0) return
        counter++
        if (halfCounter == 0) {
            s.addPlay("patty_cake/start")
        } else if (halfCounter >= applauseThreshold) {
            s.addCommand(ClearQueueCommand())
            queueAnim(s, confusedAnim())
            // A laughing grandma adds a laughter animation between the confused clap and the
            // consolation.
            if (isGrandmaLaughing) {
                s.addPlay("patty_cake/laughter")
            }
            s.addCommand(ClearQueueCommand())
            s.addPlay(consolationAnim())

            s.addCallback {
                s.arenaActor.resetPlayback()
                s.extractAI()
            }
        } else {
            s.addCommand(ClearQueueCommand())
            queueAnim(s, "patty_cake/default")
        }
    }
}
