/*
 * Runs a scripted scene in which grandpa works an apple tree. He kicks it, shakes it and, in
 * summer, collects apples and then juggles or eats them. onStart claims the tree through
 * arena.authState, queues a season-dependent list of Action and ShakeMega2 commands and broadcasts
 * a tree_shake event; onEnd releases the tree. Each command plays a grandpa animation and may also
 * play a tree animation and a seasonal overlay. It then eases grandpa toward node 8 until both
 * tracks finish, and the tree returns to a looping idle.
 */
package grandpa

import app.arena.AnimationPlayer
import app.arena.ArenaTarget
import app.command.Command
import debug.DebugFlags
import geometry.Point2
import app.script.ArenaScript
import kotlin.math.exp
import landscape.spine.AnimationParams
import landscape.spine.SpineActor
import rs.lib.mp.spine.SpineObject

/**
 * Scene for the apple tree that listens for AnimationPlayer events between onEnter, which
 * registers it, and onEnd, which removes it.
 */
class GrandpaAppleTree : ActorSceneBase("grandpa_apple_tree"), AnimationPlayer.EventListener {
    /**
     * Lazy, so a single TreeShakeTask is built on the first read of target and reused afterwards.
     */
    private val controllerLazy = lazy { TreeShakeTask() }
    /**
     * Grandpa animations indexed 0..7 by action index; indices 2 and 3 share a default name and
     * differ only in their seasonal variants.
     */
    private val treeAnimations = arrayOf("tree/kick_tree", "tree/shake_apple_tree", "tree/shake_apple_tree_mega", "tree/shake_apple_tree_mega", "apple/juggle apples", "reaction/look_in_the_sky", "apple/collection", "apple/eat")
    /**
     * Tree-side animation names for indices 0..4; the commands only look up 0..3 here.
     */
    private val actionNames = arrayOf("kick_tree", "shake_apple_tree", "shake_apple_tree_mega", "shake_apple_tree_mega2", "idle")

    /**
     * Switches to the mega shake and to eating with no blending; every other pair keeps the base
     * blend time.
     */
    override fun getBlendTime(cur: String, next: String): Float {
        if (next == "tree/shake_apple_tree_mega" || next == "apple/eat") return 0f
        return super.getBlendTime(cur, next)
    }

    /**
     * Only summer counts as an apple season; it gates kick picks in the random loop and the
     * collect-then-juggle-or-eat ending.
     */
    private val appleSeasons = listOf("summer")

    /**
     * Seasonal replacements exist only for index 0 in winter and indices 2 and 3 in winter or
     * autumn. For example, index 3 gives "tree/shake_autumn_tree_mega2" in autumn and
     * "tree/shake_apple_tree_mega" in summer. Any index outside 0..7 throws
     * ArrayIndexOutOfBoundsException.
     */
    private fun getAnimationName(index: Int): String = when (index) {
        0 -> when (season) {
            "winter" -> "tree/kick_winter_tree"
            else -> treeAnimations[index]
        }
        2 -> when (season) {
            "winter" -> "tree/shake_winter_tree_mega"
            "autumn" -> "tree/shake_autumn_tree_mega"
            else -> treeAnimations[index]
        }
        3 -> when (season) {
            "winter" -> "tree/shake_winter_tree_mega"
            "autumn" -> "tree/shake_autumn_tree_mega2"
            else -> treeAnimations[index]
        }
        else -> treeAnimations[index]
    }

    /**
     * The tree's spine actor, resolved from authState on every read rather than cached.
     */
    private val track: SpineActor
        get() = arena.authState.resolveGait()

    /**
     * Every branch returns actionNames[index], so the season never changes the result; index 3
     * gives "shake_apple_tree_mega2".
     */
    private fun getActionName(index: Int): String = when (index) {
        0 -> when (season) {
            "winter" -> actionNames[index]
            "autumn" -> actionNames[index]
            else -> actionNames[index]
        }
        2 -> when (season) {
            "winter" -> actionNames[index]
            "autumn" -> actionNames[index]
            else -> actionNames[index]
        }
        3 -> when (season) {
            "winter" -> actionNames[index]
            "autumn" -> actionNames[index]
            "summer" -> actionNames[index]
            else -> actionNames[index]
        }
        else -> actionNames[index]
    }

    /**
     * Used to hide apple slots and to test whether the tree's track 0 has finished.
     */
    private val treeSpine: SpineObject
        get() = track.spine
    private val overlayTrack: SpineActor
        get() = arena.authState.resolveOverlay()

    /**
     * Overlays exist for winter at indices 0..3 and for autumn at 2 and 3. A null result means no
     * overlay is shown.
     */
    private fun getOverlayAnimationName(index: Int): String? = when (index) {
        0 -> when (season) {
            "winter" -> "kick_winter_tree"
            else -> null
        }
        1 -> when (season) {
            "winter" -> "kick_winter_tree"
            else -> null
        }
        2 -> when (season) {
            "winter" -> "shake_winter_tree_mega"
            "autumn" -> "shake_autumn_tree_mega"
            else -> null
        }
        3 -> when (season) {
            "winter" -> "shake_winter_tree_mega"
            "autumn" -> "shake_autumn_tree_mega2"
            else -> null
        }
        else -> null
    }

    override val target: ArenaTarget
        get() = controllerLazy.value

    /**
     * Clears the tree owner, sets the actor state to "tree_shake" and subscribes to scene events;
     * onInit calls this.
     */
    override fun onEnter() {
        arena.authState.setOwner(null)
        actorModel.actorState.setState("tree_shake")
        animationPlayer.add(this)
    }

    override fun onIdle() {
        startScript()
    }

    /** The scene is entered when it is set up, before it starts. */
    override fun onInit() {
        super.onInit()
        onEnter()
    }

    /** The tree is free again once the scene has ended. */
    override fun onEnd() {
        arena.authState.setOwner(null)
        animationPlayer.remove(this)
    }

    fun handleEvent(event: AnimationPlayer.SceneEvent) {
    }

    /**
     * The cast throws for null or for any event that is not a SceneEvent.
     */
    override fun onEvent(e: Any?) {
        handleEvent(e as AnimationPlayer.SceneEvent)
    }

    protected override fun onStart() {
        // Precondition: nobody owns the tree, otherwise this throws IllegalStateException naming
        // the owner.
        check(arena.authState.owner == null) { "owner=${arena.authState.owner?.name}" }
        arena.authState.setOwner(grandpa)
        resetActor()
        grandpa.setDirection(1)


        // nextInt(1, 3) yields 1 or 2, and 0..kickCount is inclusive, so there are 2 or 3 kicks.
        // Each is followed, half the time, by Action(5), the look-in-the-sky reaction.
        val kickCount = random.nextInt(1, 3)
        for (i in 0..kickCount) {
            addCommand(Action(0))
            if (random.nextBoolean()) {
                addCommand(Action(5))
            }
        }
        // Winter hides both apple slots, then queues 2 or 3 plain shakes and one mega shake.
        if (world.landscape.model.getSeason() == "winter") {
            treeSpine.setSlotAlpha("apple_1", 0f)
            treeSpine.setSlotAlpha("apple_2", 0f)
            val shakeCount = random.nextInt(1, 3)
            for (i in 0..shakeCount) {
                addCommand(Action(1))
            }
            addCommand(Action(2))
        } else if (listOf("spring", "naked").contains(season)) {
            treeSpine.setSlotAlpha("apple_1", 0f)
            treeSpine.setSlotAlpha("apple_2", 0f)
        } else {
            // nextInt(3, 6) yields 3..5 and the range is inclusive, so this makes 4 to 6 picks.
            val actionCount = random.nextInt(3, 6)
            for (i in 0..actionCount) {
                // Each pick is 0, 1 or 2 with equal chance. Outside summer a 0 turns into 1, so in
                // autumn about two thirds are plain shakes and one third are ShakeMega2.
                var index = random.nextInt(3)
                if (index == 0 && !appleSeasons.contains(season)) {
                    index = 1
                }
                when (index) {
                    0 -> addCommand(Action(0))
                    1 -> addCommand(Action(1))
                    2 -> addCommand(ShakeMega2())
                }
            }
            // Summer ending: collect the apples, then juggle or eat with equal chance.
            if (appleSeasons.contains(season)) {
                addCommand(Action(6))
                if (random.nextBoolean()) {
                    addCommand(Action(4))
                } else {
                    addCommand(Action(7))
                }
            }
        }
        // Broadcast once the queue is built, so other listeners learn the tree scene has begun.
        animationPlayer.dispatch(AnimationPlayer.SceneEvent("tree_shake", this, isBroadcast = true))
    }

    /**
     * Names in treeAnimations map to "rotation/0" when lookRotation is set and to no rotation
     * otherwise. Seasonal variant names are not in the array and fall through to the base lookup.
     */
    override fun findRotationAnim(walkAnim: String, lookRotation: Boolean): String? {
        if (walkAnim in treeAnimations) {
            return if (lookRotation) "rotation/0" else null
        }
        return super.findRotationAnim(walkAnim, lookRotation)
    }

    /**
     * Arena target pinned to node 8 that is available only while the tree has no owner; this scene
     * renders it.
     */
    private inner class TreeShakeTask : ArenaTarget() {
        init {
            nodeId = 8
            isPinned = true
            zOffset = -1f
            direction2 = 1
        }

        override fun isAvailable(): Boolean = arena.authState.owner == null

        override fun createRenderer(): ArenaScript = this@GrandpaAppleTree
    }

    /**
     * Plays one indexed action: a grandpa animation on tracker and, for indices 0..2, the matching
     * tree and overlay animations.
     */
    inner class Action(
        private val index: Int
    ) : Command() {
        override fun getLabel(): String = "action($index)"

        override fun start() {
            commandFactory.velocity.set(Point2(0f))
            val name = getAnimationName(index)
            // waitMin is 0.1f; if tracker returns null, no sound listener is attached.
            val track0 = tracker.setAnimation(0, AnimationParams(name, false, waitMin = 0.1f))
            // Each index plays its own sound on a type 5 "snd" event; indices 4 and up play no
            // sound here.
            when (index) {
                0 -> track0?.setListener { _, type, _, eventName ->
                    if (type == 5 && eventName == "snd") {
                        val sound = arenaActor.loadSound("kick.ogg")
                        arenaActor.play(sound)
                    }
                }
                1 -> track0?.setListener { _, type, _, eventName ->
                    if (type == 5 && eventName == "snd") {
                        val sound = arenaActor.loadSound("treeshake.ogg")
                        arenaActor.play(sound)
                    }
                }
                2, 3 -> track0?.setListener { _, type, _, eventName ->
                    if (type == 5 && eventName == "snd") {
                        val sound = arenaActor.loadSound("treeshake2.ogg")
                        arenaActor.play(sound)
                    }
                }
            }
            // Indices 4..7 animate grandpa only; index 3 reaches the tree through ShakeMega2
            // instead.
            if (index < 3) {
                val name2 = getActionName(index)
                // Tree animations run at DebugFlags.timeScale, and their "snd" event plays
                // kick2.ogg.
                val actionEntry = track.playAnimation(0, name2, false, false).apply { setTimeScale(DebugFlags.timeScale) }
                actionEntry.setListener { _, type, _, eventName ->
                    if (type == 5 && eventName == "snd") {
                        val sound = arenaActor.loadSound("kick2.ogg")
                        arenaActor.play(sound)
                    }
                }
                val name3 = getOverlayAnimationName(index)
                if (name3 != null) {
                    // The overlay is shown and matched to the actor's scale before its animation
                    // starts.
                    overlayTrack.setVisible(true)
                    overlayTrack.setScale(actor.scale)
                    overlayTrack.setAnimation(0, name3, false, false)
                }
            }
        }

        override fun update(dt: Float) {
            // move to the node
            val nextPoint = navigator.getNode(8).position
            // Exponential easing keeps exp(-2·dt) of the remaining gap each frame. With dt = 0.5
            // about 0.37 of the gap remains, so 63% closes, and the rate does not depend on frame
            // rate.
            actor.worldX = nextPoint.x + (actor.worldX - nextPoint.x) * exp((-dt * 2f).toDouble()).toFloat()
            // The node's 2D y maps to world z, placed 1 unit less than the node's y.
            val targetZ = nextPoint.y - 1f
            actor.worldZ = targetZ + (actor.worldZ - targetZ) * exp((-dt * 2f).toDouble()).toFloat()
            // Velocity loses 30% per update call, so this decay depends on frame rate.
            commandFactory.velocity = commandFactory.velocity.scl(0.7f)
            waitUntil(dt) {
                val track0Entry = spineActor.getTrackAt(0)
                val entry = treeSpine.state.getCurrent(0)
                // The command waits until both track 0 of `spineActor` and track 0 of the
                // `treeSpine` state have finished or are empty. It then loops "idle" on `track`.
                if ((track0Entry == null || track0Entry.isComplete) && (entry == null || entry.isComplete)) {
                    track.playAnimation(0, "idle", true, false).apply { setTimeScale(DebugFlags.timeScale) }
                    true
                } else {
                    false
                }
            }
            // The overlay follows the actor every frame at a z 1 unit smaller.
            overlayTrack.worldX = actor.worldX
            overlayTrack.worldY = actor.worldY
            overlayTrack.worldZ = actor.worldZ - 1f
        }
    }

    /**
     * Runs index 3 as Action does, but unlike Action(3) it also plays the tree action
     * "shake_apple_tree_mega2" and any seasonal overlay.
     */
    inner class ShakeMega2 : Command() {
        override fun getLabel(): String = "shakeMega2"

        override fun start() {
            commandFactory.velocity.set(Point2(0f))
            // Plays grandpa's index 3 animation with treeshake2.ogg on its "snd" event.
            val track0 = tracker.setAnimation(0, AnimationParams(getAnimationName(3), false, waitMin = 0.1f))
            track0?.setListener { _, type, _, eventName ->
                if (type == 5 && eventName == "snd") {
                    val sound = arenaActor.loadSound("treeshake2.ogg")
                    arenaActor.play(sound)
                }
            }

            // The tree's "snd" event plays kick2.ogg, as in Action.
            val actionEntry = track.playAnimation(0, getActionName(3), false, false).apply { setTimeScale(DebugFlags.timeScale) }
            actionEntry.setListener { _, type, _, eventName ->
                if (type == 5 && eventName == "snd") {
                    val sound = arenaActor.loadSound("kick2.ogg")
                    arenaActor.play(sound)
                }
            }
            // The overlay is shown only in winter or autumn, since other seasons give null for
            // index 3.
            val name = getOverlayAnimationName(3)
            if (name != null) {
                overlayTrack.setVisible(true)
                overlayTrack.setScale(actor.scale)
                overlayTrack.setAnimation(0, name, false, false)
            }
        }

        /**
         * Easing, damping and overlay tracking match Action.update: exp(-2·dt) toward node 8.
         */
        override fun update(dt: Float) {
            // move to the node
            val nextPoint = navigator.getNode(8).position
            actor.worldX = nextPoint.x + (actor.worldX - nextPoint.x) * exp((-dt * 2f).toDouble()).toFloat()
            val targetZ = nextPoint.y - 1f
            actor.worldZ = targetZ + (actor.worldZ - targetZ) * exp((-dt * 2f).toDouble()).toFloat()
            commandFactory.velocity = commandFactory.velocity.scl(0.7f)
            // Finishes on the same condition as Action, then loops the tree's idle animation.
            waitUntil(dt) {
                val track0Entry = spineActor.getTrackAt(0)
                val entry = treeSpine.state.getCurrent(0)
                if ((track0Entry == null || track0Entry.isComplete) && (entry == null || entry.isComplete)) {
                    track.playAnimation(0, "idle", true, false).apply { setTimeScale(DebugFlags.timeScale) }
                    true
                } else {
                    false
                }
            }
            overlayTrack.worldX = actor.worldX
            overlayTrack.worldY = actor.worldY
            overlayTrack.worldZ = actor.worldZ - 1f
        }
    }

    companion object
}
