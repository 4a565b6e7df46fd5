/*
 * Runs a two-actor snowball fight between grandpa and grandma. onThinkingA drives grandpa's script
 * and onThinkingB drives grandma's, and they take turns through the shared counter: A acts only on
 * odd values, B only on even, and each adds one when it acts. While halfCounter is 0 both actors
 * get into place. After that, each turn plays that actor's half of the current pair from
 * sequences, and onCounterStep advances sequenceIndex and moves from set 0 to set 1 or 2. When the
 * last set ends, currentSequence becomes null and the next turns send both actors off through
 * throwAtGrandpa and throwAtGrandma, while the two inner ArenaTarget classes place each actor from
 * level, zone and distanceForLevel.
 */
package app.grandma

import app.arena.ArenaTarget
import app.arena.ScriptArenaActor
import audio.AudioHandle
import app.ids.RandomPicker
import command.ClearQueueCommand
import app.command.NamedAnimationCommand
import geometry.Point2
import app.village.grandma.GrandmaActor
import app.village.grandma.GrandmaScript
import grandpa.Grandpa
import grandpa.GrandpaScene2
import app.village.human.GoTargetHumanCommand
import app.village.human.TurnCommand
import actor.command.CommandGo
import actor.command.ExitCommand
import motion.PlayIdleCommand
import actor.command.WalkScript
import orientation.deltaX
import orientation.flip
import script.Script
import village.VillageTarget
import app.walk.LevelLookup
import kotlin.random.Random

class SnowballPlayScene(
    private val grandpa: Grandpa,
    private val grandma: GrandmaActor
) : VillageActorBase(grandpa, grandma) {

    /**
     * Both actors read the pair at this same index, so one round plays grandpa's half and
     * grandma's half of one pair.
     */
    private var sequenceIndex = 0
    /**
     * Key into sequences; starts at 0 and is changed by selectSequence, which onCounterStep calls
     * only while it is 0.
     */
    private var currentSet = 0
    /**
     * Set 0 is played first; set 1 follows when mirrored is true, set 2 otherwise. Sets 0 and 1
     * hold five pairs, set 2 holds four.
     */
    private val sequences: Map<Int, Array<Pair<String, String>>> = mapOf(
        0 to arrayOf(
            "play_snowballs/throw" to "play_snowballs/throw",
            "play_snowballs/defeat" to "play_snowballs/miss",
            "play_snowballs/miss2" to "play_snowballs/throw",
            "play_snowballs/miss" to "play_snowballs/throw",
            "play_snowballs/tease" to "play_snowballs/defeat"
        ),
        2 to arrayOf(
            "play_snowballs/throw" to "play_snowballs/throw",
            "play_snowballs/tease" to "play_snowballs/miss_fatality",
            "play_snowballs/throw2" to "play_snowballs/tease2",
            "play_snowballs/final2" to "play_snowballs/final2"
        ),
        1 to arrayOf(
            "play_snowballs/tease2" to "play_snowballs/throw",
            "play_snowballs/miss_fatality" to "play_snowballs/sad",
            "play_snowballs/throw" to "play_snowballs/throw",
            "play_snowballs/miss2" to "play_snowballs/throw",
            "play_snowballs/final" to "play_snowballs/final"
        )
    )
    // Pairs of (grandpa animation, grandma animation); null once all rounds are played
    private var currentSequence: Array<Pair<String, String>>? = sequences[currentSet]

    val snowballName: String = "snowball"
    /**
     * Set to 1 or 2 by randomize; together with zone it picks a position index in
     * distanceForLevel.
     */
    var level: Int = 2
        private set
    var zone: LevelLookup.AreaType = LevelLookup.AreaType.ABOVE_ROAD
        private set
    /**
     * Coin flip fixed for the scene's lifetime: it chooses set 1 over set 2 and which ending
     * branch throwAtGrandpa and throwAtGrandma take.
     */
    private val mirrored: Boolean = Random.nextDouble() < 0.5
    
    /**
     * Looked up again on every read, so it follows the current zone; the inner targets read it
     * only during construction.
     */
    val zoneData: LevelLookup
        get() = scene.levels.lookup(zone)

    /**
     * Queues grandma's ending. When mirrored, she turns around and runs to 800 units past the
     * off-viewport x on that side. Otherwise she keeps her facing, runs to the off-viewport x and
     * then walks. In both branches the pose-reset callback is queued before ExitCommand.
     */
    private fun throwAtGrandma() {
        val actorScript = grandmaScript()
        val actor = actorScript.actor as GrandmaActor
        if (mirrored) {
            actor.direction = flip(actor.direction)
            actorScript.addCommand(WalkScript("run"))

            val exitW = (actor.getOffViewportWorldXDefaults(actor.direction)
                    + deltaX(actor.direction) * 800f)
            // Keeps her current worldZ so the move runs along x only.
            actorScript.addGoCommand(CommandGo(Point2(exitW, actorScript.actor.worldZ)))
            actorScript.addCallback { stopAfterMirroredThrow(actorScript, it) }
            actorScript.addCommand(ExitCommand())
        } else {
            actorScript.addCommand(WalkScript("run"))
            actorScript.addGoCommand(
                CommandGo(
                    Point2(
                        actor.getOffViewportWorldXDefaults(actor.direction),
                        actor.worldZ
                    )
                )
            )
            actorScript.addCommand(WalkScript("walk"))
            actorScript.addCallback { stopAfterThrow(actorScript, it) }
            actorScript.addCommand(ExitCommand())
        }
    }

    /**
     * Runs from grandma's queue after the mirrored run-off and resets her pose before she exits.
     */
    private fun stopAfterMirroredThrow(actorScript: ScriptArenaActor, script: Script) {
        actorScript.arenaActor.resetPose()
    }

    private fun stopAfterThrow(actorScript: ScriptArenaActor, script: Script) {
        actorScript.arenaActor.resetPose()
    }

    /**
     * Queues grandpa's ending. When mirrored, he runs to world x deltaX(direction) * 200, a fixed
     * position rather than an offset from where he stands, then walks and plays the nevermind
     * reaction. Otherwise he turns around, is nudged by advanceSnowball, runs 800 units past the
     * off-viewport edge and exits.
     */
    private fun throwAtGrandpa() {
        val actorScript = grandpaScript()
        val actor = actorScript.actor as Grandpa
        if (mirrored) {
            actorScript.addCommand(WalkScript("run"))
            val stayW = deltaX(actor.direction) * 200f
            actorScript.addGoCommand(CommandGo(Point2(stayW, actor.worldZ)))
            actorScript.addCommand(WalkScript("walk"))
            actorScript.playAnimation("reaction/nevermind")
        } else {
            actor.direction = flip(actor.direction)
            actorScript.addCallback { advanceSnowball(actor, it) }
            actorScript.addCommand(WalkScript("run"))

            val exitW = (actor.getOffViewportWorldXDefaults(actor.direction)
                    + deltaX(actor.direction) * 800f)
            actorScript.addGoCommand(CommandGo(Point2(exitW, actorScript.actor.worldZ)))
            actorScript.addCommand(ExitCommand())
        }
        // Added after either branch, so in the non-mirrored case it is queued behind ExitCommand.
        actorScript.addCallback { stopAfterGrandpaThrow(actorScript, it) }
    }

    private fun advanceSnowball(actor: Grandpa, script: Script) {
        // Moves grandpa 55 units along his facing; if deltaX returns 1, a worldX of 100 becomes
        // 155.
        actor.worldX = actor.worldX + deltaX(actor.direction) * 55f
    }

    /**
     * Stops grandma's script only while she is idle-locked, then resets grandpa's pose and calls
     * extractAI on his script.
     */
    private fun stopAfterGrandpaThrow(actorScript: ScriptArenaActor, script: Script) {
        if (grandmaScript().arenaActor.isIdleLocked) {
            grandmaScript().stop()
        }
        actorScript.arenaActor.resetPose()
        actorScript.extractAI()
    }

    private fun currentDistance(): Int {
        return distanceForLevel(level)
    }

    /**
     * ABOVE_ROAD gives 23 for level 2 and 48 for any other level; BENCH gives 45 for level 2 and
     * 25 otherwise; every other zone gives 0. For example, BENCH with level 1 yields 25.
     */
    private fun distanceForLevel(forLevel: Int): Int {
        return when (zone) {
            LevelLookup.AreaType.ABOVE_ROAD -> {
                if (forLevel == 2) 23 else 48
            }
            LevelLookup.AreaType.BENCH -> {
                if (forLevel == 2) 45 else 25
            }
            else -> 0
        }
    }

    /**
     * The inner targets read level and zone once, in their init blocks, so a target built before
     * this call keeps the old values.
     */
    fun randomize() {
        level = if (Random.nextBoolean()) 1 else 2
        // Zone is drawn by RandomPicker from two entries: ABOVE_ROAD with 0.5 and BENCH with 0.4.
        zone = RandomPicker(
            arrayOf(
                Pair(0.5f, LevelLookup.AreaType.ABOVE_ROAD),
                Pair(0.4f, LevelLookup.AreaType.BENCH)
            )
        ).select()
    }

    /**
     * Loads both hit sounds and plays each one once when the scene starts.
     */
    override fun onInit() {
        scene.loadSound("village/snowball_hit").play()
        scene.loadSound("village/snowball_hit_hard").play()
    }

    /**
     * require throws IllegalArgumentException unless the script is a GrandpaScene2. Returning on
     * even counter values leaves those turns to onThinkingB.
     */
    override fun onThinkingA(s: ScriptArenaActor) {
        require(s is GrandpaScene2)
        if ((counter % 2) == 0) {
            return
        }
        counter = counter + 1

        val grandpaActor: Grandpa = s.actor as Grandpa
        // Setup phase: the target is the model position at currentDistance(), keeping grandpa's
        // own worldZ.
        if (halfCounter == 0) {
            val target = s.getActorModel().positions.get(currentDistance()).toPoint()
            val target2 = Point2(target.coords[0], grandpaActor.worldZ)
            // With flag 1 he is placed there at once. Otherwise he turns to the opposite
            // direction, clears his queue, walks there with a forced stop, plays the invite
            // animation and then has his direction flipped again in a callback.
            if (s.hasFlag(1)) {
                grandpaActor.setWorldPositionXZ(target2)
            } else {
                s.addCommand(TurnCommand(flip(grandpaActor.direction)))
                s.addCommand(ClearQueueCommand())
                val cmdGo = CommandGo(target2)
                cmdGo.setWithStop(true)
                cmdGo.setForceStop(true)
                s.addGoCommand(cmdGo)
                s.addCommand(SnowballSoundAction("play_snowballs/invite"))
                s.addCallback { turnAround(grandpaActor, it) }
            }
            // Queued in both branches, so he idles once he is in place.
            s.addCommand(PlayIdleCommand(s.ownActor.getIdleAnimation()))
            return
        }
        // After setup, he plays the first animation of the current pair, or starts his exit once
        // currentSequence is null.
        val sequence = currentSequence
        if (sequence == null) {
            throwAtGrandpa()
        } else {
            s.addCommand(ClearQueueCommand())
            s.addCommand(SnowballSoundAction(sequence[sequenceIndex].first))
        }
    }

    /**
     * Mirror of onThinkingA for grandma: it acts only on even counter values and makes the counter
     * odd, so her turns and grandpa's alternate.
     */
    override fun onThinkingB(s: ScriptArenaActor) {
        require(s is GrandmaScript)
        if ((counter % 2) != 0) {
            return
        }
        counter = counter + 1
        // Past setup, she plays the second animation of the pair, or starts her exit once the sets
        // are done.
        if (halfCounter != 0) {
            val sequence = currentSequence
            if (sequence == null) {
                throwAtGrandma()
            } else {
                s.addCommand(ClearQueueCommand())
                s.addCommand(SnowballSoundAction(sequence[sequenceIndex].second))
            }
            return
        }
        // During setup without flag 1, she replaces her queue with a throw followed by a tease;
        // with flag 1 she only adds a delay of 100.
        if (!s.hasFlag(1)) {
            s.addCommand(ClearQueueCommand())
            s.playAnimationQueued("play_snowballs/throw")
            s.playAnimationQueued("play_snowballs/tease2")
        } else {
            s.addDelay(100L)
        }
    }

    /**
     * The index advances only once halfCounter exceeds 1, so pair 0 is used while halfCounter is
     * 1. checkNotNull throws IllegalStateException if this runs after currentSequence became null.
     */
    override fun onCounterStep() {
        if (halfCounter > 1) {
            sequenceIndex++
            if (sequenceIndex == checkNotNull(currentSequence).size) {
                // Example: set 0 has five pairs, so when sequenceIndex reaches 5 play moves to set
                // 1 (mirrored) or set 2 and restarts at 0. At the end of that set, currentSequence
                // becomes null.
                if (currentSet == 0) {
                    selectSequence(if (mirrored) 1 else 2)
                    sequenceIndex = 0
                } else {
                    currentSequence = null
                }
            }
        }
    }

    private fun turnAround(actor: Grandpa, script: Script) {
        actor.direction = flip(actor.direction)
    }

    /**
     * Asking for the set already active leaves currentSequence unchanged.
     */
    private fun selectSequence(set: Int) {
        if (currentSet != set) {
            currentSet = set
            currentSequence = sequences[set]
        }
    }

    /**
     * Plays a named animation on the script it runs in and attaches a hit sound to that
     * animation's hit event.
     */
    private inner class SnowballSoundAction(animName: String) :
        NamedAnimationCommand(animName) {


        fun getActorName() = script().actor.name

        private fun onSoundEvent(name: String) {
            if (name == "hit") {
                script().getStateMachine().playHitSound(sound)
            }
        }

        override fun onBegin() {}

        override fun onPlay() {
            // Only final and final2 choose the hard hit; the defeat or grandpa-invite branch and
            // the fallback both choose the normal hit.
            val soundName: String =
                if (animName == "play_snowballs/defeat" || (getActorName() == "grandpa" && animName == "play_snowballs/invite")) {
                    "village/snowball_hit"
                } else if (animName == "play_snowballs/final" || animName == "play_snowballs/final2") {
                    "village/snowball_hit_hard"
                } else {
                    "village/snowball_hit"
                }
            sound = scene.loadSound(soundName)
            // Only a "hit" event plays the sound; the cast throws ClassCastException if an event
            // arrives as something other than a String.
            setOnEvent { onSoundEvent(it as String) }
        }
    }

    /**
     * Places grandma using flip(level) for both direction2 and the position index, with no x
     * offset.
     */
    inner class GrandmaSnowballThrow : ArenaTarget() {

        init {
            direction2 = flip(level)
            nodeId = distanceForLevel(direction2)
            xOffset = 0f
            // Offset is the zone's baseY minus the y coordinate of the chosen position, plus 1.
            zOffset = zoneData.baseY -
                    scene.positions.get(nodeId).toPoint().coords[1] +
                    1f
            this.pinned = true
        }

        override fun createRenderer(): Script {
            return object : GrandmaScript("grandma-snowball") {

                val grandpa: Grandpa
                    get() = arena.getGrandpaActor()

                /**
                 * Returns false for play_snowballs and idle animations; every other name goes to
                 * the parent rule.
                 */
                override fun isNonRotationAnim(baseAnim: String): Boolean {
                    if (!baseAnim.startsWith("play_snowballs") &&
                        !baseAnim.startsWith("idle")
                    ) {
                        return super.isNonRotationAnim(baseAnim)
                    }
                    return false
                }

                /**
                 * While both actors have the snowball activity active, she plays idle/0 only if
                 * that is grandpa's current activity. Once either side lacks it, she walks to a
                 * pinned VillageTarget and exits.
                 */
                override fun onIdle() {
                    if (ownActor.isActivityActive(snowballName) &&
                        grandpa.isActivityActive(snowballName)
                    ) {
                        if (grandpa.currentActivity == snowballName) {
                            playAnimation("idle/0")
                        }
                    } else {
                        val target = VillageTarget()
                        target.pinned = true
                        addGoCommand(GoTargetHumanCommand(target))
                        addCommand(ExitCommand())
                    }
                }

                override fun cleanUp() {
                    ownActor.clearState()
                }
            }
        }
    }

    /**
     * Places grandpa using level directly, with an x offset of deltaX(level) * 350.
     */
    inner class GrandpaSnowballThrow : ArenaTarget() {
        init {
            direction2 = level
            nodeId = distanceForLevel(direction2)
            xOffset = deltaX(level) * 350f
            zOffset = zoneData.baseY -
                    scene.positions.get(nodeId).toPoint().coords[1] +
                    1f
            this.pinned = true
        }

        override fun createRenderer(): Script {
            return object : GrandpaScene2("grandpa-snowball") {

                private fun turnTowardGrandma(scene: SnowballPlayScene, script: Script) {
                    setInteraction(scene)
                }

                /**
                 * Unlike grandma's version, idle animations go to the parent rule here; only
                 * play_snowballs names return false.
                 */
                override fun isNonRotationAnim(baseAnim: String): Boolean {
                    if (baseAnim.startsWith("play_snowballs")) {
                        return false
                    }
                    return super.isNonRotationAnim(baseAnim)
                }

                /**
                 * When both activities are active, he scratches his head if the snowball activity
                 * is grandpaPos's current one. Otherwise he queues a callback that calls
                 * setInteraction with this scene. If either activity is not active, he leaves the
                 * same way grandma does.
                 */
                override fun onIdle() {
                    if (ownActor.isActivityActive(snowballName) &&
                        grandpaPos.isActivityActive(snowballName)
                    ) {
                        if (grandpaPos.currentActivity == snowballName) {
                            playAnimation("mini_scene/scratch_head")
                        } else {
                            addCallback { turnTowardGrandma(this@SnowballPlayScene, it) }
                        }
                    } else {
                        val target = VillageTarget()
                        target.pinned = true
                        addGoCommand(GoTargetHumanCommand(target))
                        addCommand(ExitCommand())
                    }
                }

                override fun cleanUp() {
                    ownActor.clearState()
                }
            }
        }
    }
}
