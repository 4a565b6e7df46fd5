/*
 * Base class for village human scripts: it drives a Spine-backed actor through facing changes,
 * clip blends, walks home and spawns out of the house. A facing change runs playRotationThenNext,
 * whose rotation clip on completion hands over to playRotationTransition to pick the next turn
 * clip or a posted hand transition. getBlendTime and getAnimationSpeed tune the mixing of clips.
 * addHomeOutSpawn queues waiting for the door, adding the actor to the arena and HomeOutCommand in
 * that order, while HomeInCommand watches track 0 until the actor is despawned. Many members are
 * thin aliases over the arena, human, nav graph and spawn helpers that scenes call.
 */
package app.village.human

import actor.command.WaitDoorCommand
import actor.command.ZTransitionCommand
import app.command.Command
import util.DirectionUtils
import app.village.grandma.GrandmaActor
import grandpa.Grandpa
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sign
import app.raltenia.PigActor
import random.RandomUtil
import rs.core.MpLogger
import rs.core.p
import app.arena.AnimationPlayer
import app.arena.DirectionUtil
import app.arena.ScriptArenaActor
import script.Script
import rs.lib.mp.spine.SpineTrackEntry
import landscape.spine.AnimationParams
import landscape.spine.SpineActor
import village.VillageArena

abstract class ScriptHuman(id: String) : ScriptArenaActor(id) {
    companion object {

        /**
         * Normalizes the carry slot (when non-zero) and the facing, then looks up a rotation clip
         * with the given swap flag. If both flags give none, it posts a hand transition pairing
         * the "90" or "from_90" clip with walkAnim and returns. If only the flipped flag finds
         * one, rotAnim is used instead. The chosen clip plays once on track 0 and lambda runs on
         * its completion, or at once when no entry is returned.
         */
        private fun playRotationTransition(
            script: ScriptHuman,
            walkAnim: String,
            swapAnimations: Boolean,
            rotAnim: String,
            lambda: () -> Unit
        ) {
            if (script.human.carrySlot != 0) {
                script.human.carrySlot = DirectionUtils.normalize(script.human.carrySlot)
            }
            script.setActorDirection(DirectionUtils.normalize(script.actorDirection))

            var swAnim: String? = script.findRotationAnim(walkAnim, swapAnimations)
            if (swAnim == null) {
                if (script.findRotationAnim(walkAnim, !swapAnimations) == null) {
                    val anim = if (swapAnimations) script.arenaActor.buildAnimationName("90") else script.arenaActor
                        .buildAnimationName("from_90")
                    script.actor.threadController.post {
                        playHandTransition(
                            script = script,
                            animName = anim,
                            handAnim = walkAnim,
                            onComplete = { lambda() }
                        )
                    }
                    return
                }
                swAnim = rotAnim
            }
            val e = script.tracker.playAnimation(0, AnimationParams(swAnim, false, false, true))
            if (e == null) {
                lambda()
            } else {
                e.runOnComplete { lambda() }
            }
        }

        private fun playHandTransition(
            script: ScriptHuman,
            animName: String,
            handAnim: String,
            onComplete: () -> Unit
        ) {
            val e = script.playAnimationPair(animName, handAnim, true)
            // If no entry is returned, onComplete runs at once.
            if (e == null) onComplete() else e.runOnComplete { onComplete() }
        }
    }

    /**
     * Returns early for carried item types 3 or 4 or a frozen head. Otherwise each attachment held
     * on an object_l or object_r slot/bone pair moves to the other hand and its actor is
     * re-attached with the same mass, scale, angle and offsets.
     */
    override fun onDirectionChange(swapAnimations: Boolean) {
        val carryType = human.carryItem?.getType()
        if (carryType == 3 || carryType == 4) return
        if (human.headFrozen) return
        if (MpLogger.rd && (debug || arenaActor.verbose)) p("===${actor.name}.onChangeDirection(swapAnimations=$swapAnimations)")
        val attachments = arenaActor.attachments.entries.iterator()
        while (attachments.hasNext()) {
            val entry = attachments.next()
            val attachment = entry.value
            // Captured before the swap, so removeSkeletonFromSlot below clears the hand the item
            // is leaving.
            val slot = attachment.slot
            // Items held in one hand move to the other hand
            if (attachment.slot == "object_l" && attachment.bone == "object_l") {
                attachment.slot = "object_r"
                attachment.bone = "object_r"
            } else if (attachment.slot != "object_r" || attachment.bone != "object_r") {
                continue
            }
            else {
                attachment.slot = "object_l"
                attachment.bone = "object_l"
            }
            if (MpLogger.rd && (debug || arenaActor.verbose)) p("===${actor.name}.attachItemToHand(slot=${attachment.slot} bone=${attachment.bone} angle=${attachment.angBias})")
            // An attachment with no actor keeps its swapped names but nothing is removed or
            // re-attached.
            val actor = attachment.actor ?: continue
            spineObject.removeSkeletonFromSlot(slot)
            arenaActor.attachActorToSlot(
                attachment.slot,
                attachment.bone,
                attachment.mass,
                attachment.scale,
                attachment.angBias,
                attachment.sx,
                attachment.sy,
                attachment.x,
                attachment.y,
                attachment.mixDuration,
                attachment.discardSlot,
                actor
            )
        }
    }

    private fun isTransitionAnim(animName: String): Boolean {
        return animName.contains("_to_")
    }

    open val human: VillageHuman
        get() = arenaActor as VillageHuman

    val arena: VillageArena
        get() = actorModel as VillageArena

    protected val arenaNav: PigActor
        get() = arena.pig

    /**
     * Rules are checked in order and the first match wins. For example, cur "walk/0" with next
     * "walk/hand_carry" hits the "/0" suffix rule and returns 0 before the hand_carry rule could
     * return 0.3.
     */
    override fun getBlendTime(cur: String, next: String): Float {
        if (isMixDisabled) {
            return 0f
        }
        // Since one side is empty, this matches a tracks/hand/ clip containing hand_carry starting
        // on or leaving an empty track, which snaps with no blend.
        if ((cur.startsWith("tracks/hand/") || next.startsWith("tracks/hand/"))
            && (cur.isEmpty() || next.isEmpty()) && (cur + next).contains("hand_carry")
        ) {
            return 0f
        }
        if (cur.startsWith("rotation_walk/") && cur.contains("_to_")
            || next.startsWith("rotation_walk/") && next.contains("_to_")
        ) {
            return 0.1f
        }
        if (cur == "rotation/0" && !next.startsWith("rotation/")) {
            return 0.3f
        }
        if (next.startsWith("home_in/")) {
            return 0.3f
        }
        for (suffix in listOf("/0", "/45", "/90", "/from_45", "/from_90")) {
            if (cur.endsWith(suffix) || next.endsWith(suffix)) {
                return 0f
            }
        }
        // A carry swapping from one hand to the other snaps; any other change into a hand_carry or
        // hand_lowered clip blends over 0.3 below.
        if (cur.contains("/hand_carry_right") && next.contains("/hand_carry_left")
            || cur.contains("/hand_carry_left") && next.contains("/hand_carry_right")
        ) {
            return 0f
        }
        if (next.contains("/hand_carry") || next.contains("/hand_lowered")) {
            return 0.3f
        }
        if (next.contains("home_out/") || next == "home_out") {
            return 0f
        }
        if (next.endsWith("/head") || next.endsWith("/head_left") || next.endsWith("/head_right")) {
            return human.transitionTime
        }
        if (HumanAnims.headTurns.contains(next)) {
            // The fourth head-turn clip snaps; the other head turns blend over the human's
            // transitionTime.
            if (next == HumanAnims.headTurns[3]) {
                return 0f
            }
            return human.transitionTime
        }
        return super.getBlendTime(cur, next)
    }

    /**
     * Walk turn transitions play at the actor's effective scale times walkSpeedScale, e.g. 0.8 ×
     * 1.5 = 1.2; other clips keep the base speed.
     */
    override fun getAnimationSpeed(layer: Int, name: String): Float {
        when (name) {
            "walk/0_to_45",
            "walk/45_to_0",
            "walk/45_to_90",
            "walk/90_to_45",
            "walk/0_to_from_45",
            "walk/from_45_to_0",
            "walk/from_45_to_from_90",
            "walk/from_90_to_from_45" -> return arenaActor.effectiveScale * walkSpeedScale

        }
        return super.getAnimationSpeed(layer, name)
    }
    /* The forms the tree's scenes call the scene's world by. */

    /** The village arena the scene plays in. */
    val context: VillageArena
        get() = arena

    val humanActor: VillageHuman
        get() = human

    /** The actor's skeleton player. */
    val spinePlayer: landscape.spine.SpineActor
        get() = arenaActor

    /** The arena's walk graph: its nodes by id. */
    val locations: navigation.NavMesh
        get() = nav

    fun setLooping(value: Boolean) = setLoop(value)

    fun getWeather(): weather.WorldContext = worldContext

    /** The landscape's season id, e.g. "winter". */
    open val season: String?
        get() = worldModel.context.seasonId

    /** The pig, the humans' partner in their games. */
    val partnerActor: Partner
        get() = Partner(arena.pig)

    /**
     * Forwards busy and spawned checks and script runs straight to the wrapped arena actor.
     */
    class Partner(private val actor: app.arena.ArenaActor) {
        fun isBusy(): Boolean = actor.isBusy

        fun startScript(script: script.Script) = actor.runScript(script)

        val isSpawned: Boolean
            get() = actor.isSpawned

        /** Runs [script] once the partner's skeleton is loaded. */
        fun runScriptLoadedDefaults(script: script.Script) = actor.runScriptLoaded(script)
    }

    /** The actor walks home and goes in. */
    /** The actor comes out of the house. */
    fun appear() = addHomeOutSpawn()

    fun createHomeAction(): Command = createLeaveCommand()

    /**
     * The home-in command finishes as soon as onHomeInDone fires, either after the flip-then-walk
     * in start or at once.
     */
    fun createLeaveCommand(): Command = object : HomeInCommand() {
        override fun onHomeInDone() {
            finish()
        }
    }

    /** The scene starts at [phase] of its sequence (skipping the walk in). */
    fun setStartPhase(phase: Int) {
        startPhase = phase
    }

    var startPhase = 0
        private set

    /** Whether the arena has the phone booth [index]; the village has none. */
    fun hasPhoneBooth(index: Int): Boolean = arena.getContainer().getChildByNameOrNull("phone_booth_$index") != null

    /** Puts the actor at the walk graph's node [node]. */
    fun teleportTo(node: Int) = spawn(node)

    fun addFinishListener(listener: () -> Unit) {
        onFinishSignal.add { listener() }
    }

    /**
     * Walks the human home. update reads track 0 and, once the clip ends or the track is empty,
     * raises the "disappear" scene event and despawns. A NaN hideThreshold turns off the raised
     * pseudo depth.
     */
    abstract class HomeInCommand : Command() {
        private var target: Pair<String, String>? = null
        private var hideThreshold = Float.NaN
        private var waiting = true
        private var walking = true

        abstract fun onHomeInDone()
        override fun start() {
            // The walk gait is set and the human flips before walking on "walk/0" only when facing
            // direction 2 with walking set; otherwise the done hook runs at once.
            if (script.actorDirection == 2 && walking) {
                script.arenaActor.gaitName = "walk"
                val that = this
                getHuman().flipThenRun(true, "walk/0") { that.onHomeInDone() }
            }
            else {
                onHomeInDone()
            }
        }

        override fun update(dt: Float) {
            val trackEntry = script.arenaActor.trackAt(0)
            if (trackEntry == null) {
                finishAndDisappear()
                return
            }

            val animName = trackEntry.animationName
            // Track time counts only for home-in clips or the target's first name, so other clips
            // never pass the threshold. For example, a threshold of 0.8 and a track time of 1.0
            // set pseudoZ to 1219.
            val trackTime = if (HumanAnims.homeInAnims.contains(animName)
                || animName == target?.first) trackEntry.trackTime else 0f
            if (!hideThreshold.isNaN() && trackTime > hideThreshold) {
                getHuman().pseudoZ = 1219f
            }
            if (trackEntry.isComplete)
                finishAndDisappear()
        }

        /**
         * The event fires before despawn, and finish comes last; the cast assumes the script is a
         * ScriptHuman.
         */
        fun finishAndDisappear() {
            script.actorState.play(AnimationPlayer.SceneEvent("disappear", script))
            (script as ScriptHuman).despawn()
            finish()
        }

        override val name: String
            get() = "homeIn"

        /**
         * Cancelling clears pseudoZ back to NaN, undoing the raise made in update.
         */
        override fun cancel() {
            getHuman().pseudoZ = Float.NaN
        }

        fun getTarget(): Pair<String, String>? = target
        fun getHideThreshold(): Float = hideThreshold
        fun getHuman(): VillageHuman = (script as ScriptHuman).human
        fun isWaiting(): Boolean = waiting
        fun setTarget(value: Pair<String, String>?) {
            target = value
        }
        fun setHideThreshold(hideThreshold: Float) {
            this.hideThreshold = hideThreshold
        }

        fun setWaiting(waiting: Boolean) {
            this.waiting = waiting
        }

    }

    fun getCommandState(): HomeInCommand {
        return human.scriptState
    }

    /**
     * Fast mode multiplies by 5, otherwise by 1.
     */
    val runMultiplier: Float
        get() = if (worldContext.isFastMode()) {
            5f
        } else {
            1f
        }

    /**
     * How much track time before a home-out clip's end it counts as done; 0 waits for the full
     * duration.
     */
    private var completeMargin = 0f

    /**
     * Track time after which HomeOutCommand clears the actor's pseudo depth.
     */
    private var hideTime = 1f
    private var walkSpeedScale = 1f

    /**
     * Actors that separateNeighbors pushes apart; filled through getNeighbors.
     */
    private val neighbors = ArrayList<SpineActor>()

    // Pushes close neighbours on the same depth apart along X
    protected fun separateNeighbors(dt: Float) {
        for (neighbor in neighbors) {
            if (abs(actor.worldZ - neighbor.worldZ) > 1f) {
                continue
            }
            val deltaX = neighbor.worldX - actor.worldX
            // Only pairs whose worldZ differ by at most 1 and whose X gap is under 40 are pushed.
            // Both move by half the overlap times 1 - exp(-dt × 0.5), in opposite directions. With
            // a gap of 10 and dt 1, the overlap is 30 and delta = 30 × 0.3935 × 0.5 ≈ 5.9.
            // Coincident actors stay put because sign(0) is 0.
            val min = 40f - abs(deltaX)
            if (min > 1e-06f) {
                val delta = min * (1f - exp(-dt * 0.5f)) * (sign(deltaX) * 0.5f)
                actor.worldX -= delta
                neighbor.worldX += delta
            }
        }
    }

    /**
     * Brings the human out of the house. It must start after the actor has a parent, or it throws
     * IllegalArgumentException. It faces direction 2, places the actor at node 2's X with worldZ
     * 1090 and pseudoZ 1219, plays the target's first name once on track 0, and starts the door
     * transition named by its second name plus a looping door idle.
     */
    inner class HomeOutCommand(private val slot: Int = 0) : Command() {
        private var target: Pair<String, String>? = null
        private val label = "homeOut"
        override fun start() {
            if (script.arenaActor.parent == null) {
                throw IllegalArgumentException("Actor ${script.arenaActor.name} is not spawned")
            }

            setActorDirection(2)

            actor.worldX = nav.getNode(2).position.x
            actor.worldZ = 1090f
            actor.pseudoZ = 1219f

            actor.isVisible = true
            // With no target set, the clip pair comes from getSpawnTarget for this command's slot.
            val trg = target ?: getSpawnTarget(slot)
            tracker.playAnimation(0, AnimationParams(trg.first, false, false))

            arena.sceneNodes.playDoorTransition(trg.second, speedScale)
            arena.sceneNodes.playDoorAnimation("idle", speedScale, true)
        }

        /**
         * A missing track finishes at once. After hideTime the pseudo depth is cleared, and the
         * command ends once the clip completes or is within completeMargin of its end. For
         * example, with duration 2.0 and margin 0.25 it ends once track time passes 1.75. Slot 1
         * then turns to direction 1.
         */
        override fun update(dt: Float) {
            val trackEntry = arenaActor.trackAt(0)
            if (trackEntry == null) {
                finish()
                return
            }
            if (trackEntry.trackTime > hideTime) {
                actor.pseudoZ = Float.NaN
            }
            val duration = trackEntry.trackDuration
            if (trackEntry.isComplete || trackEntry.trackTime > duration - completeMargin) {
                actor.worldZ = 1090f
                if (slot == 1) {
                    setActorDirection(1)
                }
                finish()
            }
        }

        /**
         * Clears pseudo depth and resets the gait for Grandpa, or the standing flag for
         * GrandmaActor, before the base finish.
         */
        override fun finish() {
            actor.pseudoZ = Float.NaN
            if (human is Grandpa) {
                human.resetGait()
            } else if (human is GrandmaActor) {
                human.isStanding = false
            }
            super.finish()
        }

        override val name: String
            get() = label
    }

    /**
     * At start the clip name becomes the prefix plus the human's current direction suffix; the
     * leading leg is only logged.
     */
    inner class LeftRightZTransition(
        private val animNamePrefix: String,
        private val boneName: String,
        private val flip: Boolean = false
    ) : ZTransitionCommand(animNamePrefix, boneName, flip) {
        override fun start() {
            val leadingLeg = script.arenaActor.leadingLeg
            if (script.debug || script.arenaActor.verbose) p("=== ${script.actor.name} current leading leg: ${DirectionUtils.toName(leadingLeg)}")
            setAnimName(animNamePrefix + human.directionSuffix)
            super.start()
        }

        override val name: String
            get() = "ZTransitionLeftRight($animNamePrefix, bone=$boneName, flip=$flip)"

    }

    /**
     * Adds the owner's actor to the arena container and finishes in the same call; the owner is
     * assumed to be a ScriptHuman.
     */
    class SpawnCommand : Command() {
        private val label = "spawn"

        override fun start() {
            p("CommandSpawn.set() before spawn(), actor=${owner.actor.name}")
            (owner as ScriptHuman).spawn()
            finish()
        }

        override val name: String
            get() = label

    }

    protected fun legCommand() {
        // Queues a RotateCommand for the leg index derived from the human's current angle.
        val legIndex = DirectionUtil.toLegIndex(human.currentAngle)
        add(RotateCommand(legIndex))
    }

    /**
     * The order matters: HomeOutCommand throws unless SpawnCommand has already parented the actor.
     * The finish listener hides the actor when the script ends.
     */
    protected fun addHomeOutSpawn(slot: Int = 2) {
        onFinishSignal.add { actor.isVisible = false }
        add(WaitDoorCommand())
        add(SpawnCommand())
        add(HomeOutCommand(slot))
    }

    open fun getSpawnTarget(slot: Int): Pair<String, String> {
        return human.getBodyPart(slot)
    }

    /** Puts the actor on the arena. */
    fun spawn() {
        actorModel.getContainer().addChild(actor)
    }

    /** Takes the actor off the arena, as the script's next step ([removeHuman]). */
    fun despawn() = removeHuman()

    protected fun getCompleteMargin(): Float {
        return completeMargin
    }

    protected fun getHideTime(): Float {
        return hideTime
    }

    protected fun setCompleteMargin(completeMargin: Float) {
        this.completeMargin = completeMargin
    }

    /** Scales the playback speed of the walk turn transitions. */
    protected fun setTimeScale(scale: Float) {
        walkSpeedScale = scale
    }

    protected fun setHideTime(hideTime: Float) {
        this.hideTime = hideTime
    }

    protected fun getNeighbors(): ArrayList<SpineActor> {
        return neighbors
    }

    /**
     * Starts from four ones and four zeros, lets the landscape context adjust them for the actor's
     * distance, then sets and applies them on the Spine object.
     */
    fun resetColorTransform() {
        val tmpColorTransform = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)
        val colorTransform = tmpColorTransform
        landscapeView.context.updateColorTransform(colorTransform, actor.distanceMeters)
        spineObject.setColorTransform(colorTransform)
        spineObject.applyColorTransform()
    }

    /**
     * For example, "walk/0" is true, while "walk/0_to_45" and "rotation/0" are false.
     */
    open fun isNonRotationAnim(baseAnim: String): Boolean = !baseAnim.startsWith("rotation/") && !isTransitionAnim(baseAnim)

    /** While set, animations change with no blend. */
    var isMixDisabled = false

    /** Plays [bodyAnim] on the body track and [handAnim] on the hand track; returns the body entry. */
    fun playAnimationPair(bodyAnim: String, handAnim: String, loop: Boolean): SpineTrackEntry? {
        // When the body clip fails, the hand track is left alone; the pair is recorded only when
        // both entries started.
        val body = tracker.playAnimation(0, AnimationParams(bodyAnim, loop)) ?: return null
        val hand = tracker.playAnimation(1, AnimationParams(handAnim, loop))
        if (hand != null) trackPairs.add(Pair(body, hand))
        return body
    }

    /** Whether the human's head moves on its own (random or target looks) while this script runs. */
    var headTracking = true

    /** Body clips that keep the head tracks; rotations and transitions drop them. */
    open fun supportsHeadTracks(animName: String): Boolean = isNonRotationAnim(animName)

    /**
     * Only while running. Under a non-rotation base clip on track 0, TARGET mode updates the head
     * look by dt and the other modes do nothing here. During rotations or transitions, tracks 3
     * and 4 get a 0.08 mix duration.
     */
    override fun doTick(dt: Long) {
        super.doTick(dt)
        if (isRunning) {
            if (isNonRotationAnim(arenaActor.trackNames[0])) {
                when (human.headMode) {
                    VillageHuman.HeadMode.NONE, VillageHuman.HeadMode.RANDOM, VillageHuman.HeadMode.RANDOM_FORWARD -> {
                    }

                    VillageHuman.HeadMode.TARGET -> {
                        human.updateHeadLook(dt.toInt())
                    }
                }
            } else {
                arenaActor.trackAt(3)?.setMixDuration(0.08f)
                arenaActor.trackAt(4)?.setMixDuration(0.08f)
            }
        }
    }

    open fun isIdle() = !worldContext.isRunning()

    /**
     * Resets the color transform and drops the head target after the base disposal.
     */
    override fun onDispose() {
        super.onDispose()
        resetColorTransform()
        human.headTarget = null
    }

    /**
     * Gives "rotation/0" when swapping and "rotation/from_0" otherwise, but only for clips in the
     * human's walkAnims; other clips get null.
     */
    open fun findRotationAnim(walkAnim: String, swapAnimations: Boolean): String? {
        if (human.walkAnims.contains(walkAnim)) {
            return "rotation" + if (swapAnimations) "/0" else "/from_0"
        }
        return null
    }

    /**
     * Plays rotAnim once on track 0 at speedScale × rotationScale, then on completion passes to
     * playRotationTransition with nextAnim as the walk clip. With no entry, lambda runs at once
     * and no transition follows.
     */
    fun playRotationThenNext(rotAnim: String, nextAnim: String, swapAnimations: Boolean, lambda: () -> Unit) {
        val e = tracker.playAnimation(0, AnimationParams(rotAnim, false, false))
        if (e == null) {
            lambda()
            return
        }
        e.timeScale = speedScale * rotationScale

        e.runOnComplete { playRotationTransition(this, nextAnim, swapAnimations, rotAnim, lambda) }
    }

    /**
     * Gives the script this actor. When it has a target, a GoTargetHumanCommand with the script's
     * mask is added in its place; otherwise the script itself is added.
     */
    fun addGoThenRun(script: ScriptArenaActor, lambda: ((Script) -> Unit)? = null) {
        script.actor = actor
        val target = script.target
        val scriptToAdd: ScriptArenaActor = if (target != null) {
            val go = GoTargetHumanCommand(target)
            go.mask = script.mask
            go
        } else script
        addScript(scriptToAdd, lambda)
    }

    /**
     * Draws from RandomUtil.nextFloat(1, 2) whatever headAnim is.
     */
    open fun randomHeadDelay(headAnim: String): Float {
        return RandomUtil.nextFloat(1f, 2f)
    }

    /**
     * Sets the walk gait, copies sceneActivity when non-null, then calls the onSetup hook.
     */
    override fun onStart() {
        super.onStart()
        arenaActor.gaitName = "walk"
        sceneActivity?.let { arenaActor.activity = it }
        onSetup()
    }

    /** Sets the scene up when it starts (gait, placement, first commands). */
    protected open fun onSetup() {}

    /** The human the scene moves, under the name the tree's scenes hand it on by. */
    val mapController: VillageHuman
        get() = human


    /** The command that takes the human back home at the end of a scene. */
    fun buildCommand(): Command = createLeaveCommand()

    /** The walk clip that [animationName] resolves to; null when the scene has none of its own. */
    open fun resolveWalkAnim(animationName: String, nullableName: Boolean): String? = null

    /** The scene starts with the human coming out of the house by its spawn target [slot]. */
    fun setSpawnNode(slot: Int) = addHomeOutSpawn(slot)
    /* The forms the tree's two-character scenes use. */

    /** Sets the scene's actor up when it starts; the pair scenes' actions put their gear on here. */
    open fun execute() {}

    /**
     * Runs the onEnter hook before execute.
     */
    override fun doStart() {
        onEnter()
        execute()
    }

    /** Whether [baseAnim] may become the actor's base pose in this scene. */
    open fun acceptBaseAnim(baseAnim: String): Boolean = true

    /** As [acceptBaseAnim], under the other name the tree's scenes give it. */
    open fun acceptsBaseAnim(baseAnim: String): Boolean = acceptBaseAnim(baseAnim)

    /** Called when the scene starts, before [execute]. */
    open fun onEnter() {}
}
