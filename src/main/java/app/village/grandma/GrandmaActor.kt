/*
 * Drives the grandma villager. It sets up her skeleton, skins and gait commands, and offers milk,
 * phone, knitting and phone-walk entry points; each one loads resources asynchronously and then
 * runs a script. The phone walk also activates the arena's cow and attaches a GrandmaAnchor
 * between the two; every anchor is kept until resetState detaches it. Whenever a script finishes,
 * a posted check starts a fresh GrandmaWanderScene if grandma has no script and is not disposed.
 * She owns a BucketActor that is disposed along with her.
 */
package app.village.grandma

import app.village.human.HumanAnims
import app.arena.ArenaTarget
import app.arena.BaseArena
import app.cow.Cow
import app.cow.CowWander
import app.grandma.GrandmaAnchor
import app.ids.Random
import app.village.human.GoTargetHumanCommand
import app.village.human.ScriptHuman
import app.village.human.ResidentHuman
import app.village.human.VillageHuman
import fx.FxHelper
import geometry.Point2
import landscape.spine.Curve
import math.MathUtils
import rs.lib.mp.spine.SpineTrackEntry
import grandpa.KnittingScene
import script.Script
import time.Clock
import village.VillageArena
import village.VillageLandscape

class GrandmaActor(arena: BaseArena) : VillageHuman(arena), ResidentHuman {
    companion object {
        /**
         * getDefaultSkin picks from this one-entry array, so a first visit to a closed house
         * yields "swim".
         */
        private val SWIM_ANIMS = arrayOf("swim")

        /**
         * Built once, on the first read of phoneAnims: the three named slots plus fx_0003_glare_2
         * through fx_0003_glare_17, which is sixteen glare names and nineteen entries in all.
         */
        private val phoneAnimsLazy =
            lazy {
                val list = ArrayList<String>()
                list.addAll(arrayOf("babafon", "babaphone_monitor", "babphone_button"))

                for (i in 2..17) {
                    list.add("fx_0003_glare_${i}")
                }
                list.toTypedArray()
            }

        private val phoneAnims: Array<String>
            get() = phoneAnimsLazy.value
    }

    /**
     * Created along with the actor, so the landscape must be a VillageLandscape or construction
     * fails with ClassCastException.
     */
    private val fxHelper = FxHelper(getLandscape() as VillageLandscape)

    /**
     * These three values feed getWalkStartProgress, getWalkEndTo and getWalkEndFrom; currentSpeed2
     * is not reassigned in this class, so getWalkEndTo returns 0.
     */
    private val idleSpeed2 = 0.45f
    private var currentSpeed2 = 0f
    private val walkSpeed2 = 0.6f

    /**
     * Owned by grandma: exposed through bucket1 and disposed in doDispose.
     */
    private val bucket = BucketActor(arena)

    /** The target grandma walks to when she goes to the phone, null before the first walk. */
    private var phoneTargetTrace: ArenaTarget? = null

    /**
     * Grows by one anchor on each walkToPhone call and is emptied only by resetState.
     */
    private val targetTraces = ArrayList<GrandmaAnchor>()

    /** Keeps [anchor] until grandma is reset; its target is detached from the cow then. */
    private fun addTargetTrace(anchor: GrandmaAnchor) {
        targetTraces.add(anchor)
    }

    /**
     * Runs the base reset first, then detaches every anchor collected by walkToPhone and forgets
     * them, so a later phone walk starts with an empty list.
     */
    override fun resetState() {
        super.resetState()
        for (anchor in targetTraces) anchor.detach()
        targetTraces.clear()
    }

    /**
     * Looked up again on each access; the arena must be a VillageArena.
     */
    private val helperActor: Cow
        get() = (arena as VillageArena).cow

    init {
        name = "grandma"
        prefix = "grandma"
        label = "grandma"
        slotNames = arrayOf("grandma.skel")
        poseAnimation = "idle/0"
        defaultSkinName = "russian"
        flipMode = 1
        scale = 0.78124994f
        overrideSkin = "rain"
        overridableSkins = arrayOf("russian", "american")
        stride = 70f
        diagonalViewSpeed = 17.187498f
        lateralStride = 10.937499f
        idleSpeed = 1.3f
        isDirty = true
    }

    /**
     * Forces the russian skin at load, tints the shadow slot with the backdrop colour, and shows
     * the actor trace when the landscape flag is set. The walk gait gets click and long-click
     * curves scaled by projectorScale; the run gait reuses the same variable with its own subtitle
     * and scale.
     */
    override fun onLoaded() {
        skin = "russian"
        spine.setSlotColor4("shadow", arena.backdropColor)
        (arena as VillageArena).toggleActorTrace(this, getLandscapeInfo().getBoolean("show_actor_trace"))

        var item =
            VillageHuman.WalkLoopCommandFactory(this, "walk").apply {
                clickAction = Curve(projectorScale * 10.8f)
                longClickAction = Curve(projectorScale * 16.3f, projectorScale * 12.9f)
                iconRes = 10
                badgeRes = 10
                isEnabled = true
            }

        gaitWalk = item

        item =
            VillageHuman.WalkLoopCommandFactory(this, "run").apply {
                subtitle = "default"
                scale = 3.0f
            }

        gaitRun = item
    }

    /**
     * Door 1 selects homeOutAnims[1] and any other value selects homeOutAnims[0]; the second
     * element names the door transition.
     */
    override fun getBodyPart(door: Int): Pair<String, String> {
        val name = HumanAnims.homeOutAnims[if (door != 1) 0 else 1]
        return Pair(name, "grandma/open_home_out")
    }

    override fun onInitialized() {
        super.onInitialized()
        // Reset the skeleton to its setup pose
        spine.skeleton.setToSetupPose()
    }

    override fun getWalkStartProgress() = idleSpeed2

    override fun getWalkEndTo() = currentSpeed2

    override fun getWalkEndFrom() = walkSpeed2

    /**
     * A new OpenHomeInState is built on every read.
     */
    override val scriptState: ScriptHuman.HomeInCommand
        get() = OpenHomeInState()

    fun getFxHelper() = fxHelper

    /**
     * The checks run in order: a winter season wins over everything, then a first visit to a
     * closed house picks from SWIM_ANIMS, then western culture gives american, and otherwise
     * russian.
     */
    override fun getDefaultSkin(): String {
        if (context.seasonId == "winter") return "winter"
        if (context.house.isFirstVisit && !context.house.isOpen) return Random.pick(SWIM_ANIMS)
        if (context.culture.isWestern) return "american"
        return "russian"
    }

    /**
     * With a type-1 carry item, every walk animation maps to hand_carry_left. Other carried items
     * map only walk/end_left and walk/end_right to their carry tracks and pass every other name to
     * the base class.
     */
    override fun getHandAnimationName(animWalk: String): String {
        var result = ""
        if (hasCarryItem()) {
            when (carryItem?.getType()) {
                1 -> result = "hand_carry_left"
                else ->
                    result =
                        when {
                            animWalk == "walk/end_left" -> "tracks/hand/end/hand_carry_left"
                            animWalk == "walk/end_right" -> "tracks/hand/end/hand_carry_right"
                            else -> super.getHandAnimationName(animWalk)
                        }
            }
        }
        return result
    }

    /**
     * For walk/end, the slide is the area between (getWalkEndTo(), walkSpeed) and
     * (getWalkEndFrom(), 0). The animation used for the distance falls back from walk/end to
     * walk/end_left, then to walk/end_right, and the computed distance is multiplied by 4. Every
     * other name uses the base speed.
     */
    override fun getSpeedForAnimation(animName: String, progress: Float): Float {
        val result: Float
        if (animName == "walk/end") {
            val slide = MathUtils.segmentArea(Point2(getWalkEndTo(), walkSpeed), Point2(getWalkEndFrom(), 0f))

            val animName2 =
                when {
                    spine.state.hasAnimation(animName) -> animName
                    spine.state.hasAnimation("walk/end_left") -> "walk/end_left"
                    else -> "walk/end_right"
                }

            result =
                computeSlideDistance(
                    animName2,
                    walkSpeed * effectiveScale,
                    slide,
                ) * 4f
        } else {
            result = super.getSpeedForAnimation(animName, progress)
        }
        return result
    }

    /**
     * Light slots for the phone parts and glare sprites are applied only while track 0 plays
     * gift/open_phone.
     */
    override fun updateColorTransform2() {
        super.updateColorTransform2()
        if (trackNames[0] == "gift/open_phone") applyLightSlots(phoneAnims)
    }

    /**
     * Returns four names: the culture skin (american or russian), followed by swim, winter and
     * yoga.
     */
    override fun getAnimationCandidates(): MutableList<String> {
        val result =
            when {
                context.culture.isWestern -> mutableListOf("american", "swim", "winter")
                else -> mutableListOf("russian", "swim", "winter")
            }

        result.add("yoga")
        return result
    }

    /**
     * Home-in step whose target pairs homeInAnims[0] with the door transition
     * grandma/open_home_in.
     */
    inner class OpenHomeInState : ScriptHuman.HomeInCommand() {
        init {
            setTarget(Pair(HumanAnims.homeInAnims[0], "grandma/open_home_in"))
        }

        override fun onHomeInDone() {
            // The target is set in init, so checkNotNull fails only if it was cleared since.
            val t = checkNotNull(getTarget())

            setHideThreshold(1.0f)

            // Grandma's entry plays once on track 0 while the door transition starts at the
            // script's speed. The two entries are paired only when both exist, and the door then
            // loops its idle animation.
            val trace: SpineTrackEntry? = script.tracker.playNamed(0, t.first, false)

            val villageArena = this@GrandmaActor.arena as VillageArena
            villageArena.sceneNodes.playDoorTransition(t.second, script.speedScale)
            val b: SpineTrackEntry? = villageArena.house.house.trackAt(1)

            if (trace != null && b != null) {
                script.trackPairs.add(Pair(trace, b))
            }

            villageArena.sceneNodes.playDoorAnimation("idle", 1.0f, true)
        }
    }

    val bucket1: BucketActor
        get() = bucket

    // True while grandma is in a call state of her home script or runs the phone script
    // The JVM name keeps it apart from SpineActor.isBusy's getter.
    @JvmName("isInCallOrPhone")
    fun isBusy(): Boolean {
        val script = script ?: return false
        // The match is on the exact class of the current state, so a subclass of CallState does
        // not count.
        if (script is GrandmaHomeScript &&
            listOf(GrandmaHomeScript.CallState::class).contains(script.states.currentClass)
        ) {
            return true
        }
        if (script is PhoneScript) return true
        return false
    }

    /**
     * Grandma's resources are released before the cow loads, and walkToPhone runs only inside the
     * cow's load callback.
     */
    private fun prepareWalkToPhone(anchor: Int) {
        releaseResources()

        helperActor.loadAsync { walkToPhone(anchor) }
    }

    private fun walkToPhone(anchor: Int) {
        helperActor.releaseResources()
        // The cow is placed one unit left of its home and 100 units below the spawn point on z. It
        // faces direction 2 and wanders with the same mask after a 500 delay.
        helperActor.activate(arena3.getActorFactory().spawnpoint.x)
        helperActor.worldX = helperActor.homeX - 1f
        helperActor.worldZ = arena3.getActorFactory().spawnpoint.z - 100f
        helperActor.direction = 2
        helperActor.show()
        helperActor.runScript(
            CowWander().apply {
                mask = anchor
                addDelay(500L)
            },
        )

        // The anchor is attached before its target is stored and recorded. check throws
        // IllegalStateException if the cow did not gain the anchor's target as a trace child.
        val trace = GrandmaAnchor(this, helperActor)
        trace.attach()
        phoneTargetTrace = trace.target
        addTargetTrace(trace)
        check(helperActor.findTraceChild(trace.target))

        // Grandma's own walk is the anchor's PhoneWalkScript wrapped in a wander scene, using the
        // same mask as the cow.
        val wander = GrandmaWanderScene()

        val phoneScript = trace.PhoneWalkScript().apply { mask = anchor }

        wander.add(phoneScript)
        runScript(wander)
    }

    // Resets the milk bowl when it was taken out no more than 15 minutes ago
    fun checkMilkBowlTimeout() {
        val duration = Clock.now() - getLandscapeInfo().getTimestamp("milk_bowl_takeout_timestamp")
        if (duration <= 900000L) {
            (arena as VillageArena).touchHandler.reset()
        }

        // The milk script loads and runs whether or not the bowl was reset.
        loadAsync { runMilkScript(it) }
    }

    fun runPhoneScriptAt(pathMask: Int) {
        loadAsync { runPhoneScript(pathMask) }
    }

    /**
     * The load callback's argument is ignored; the wander scene starts with its timers running.
     */
    private fun runMilkScript(it: Any) {
        runScript(GrandmaWanderScene().apply { startTimers() })
    }

    private fun runPhoneScript(pathMask: Int) {
        runScript(PhoneScript().apply { mask = pathMask })
    }

    /**
     * Chains two asynchronous loads: grandma's own first, then the cow's inside
     * prepareWalkToPhone.
     */
    fun startPhoneWalk(pathMask: Int = 0) {
        loadAsync { prepareWalkToPhone(pathMask) }
    }

    fun runKnitScriptAt(pathMask: Int) {
        loadAsync { runKnitScript(pathMask) }
    }

    private fun runKnitScript(pathMask: Int) {
        // Walks to the knitting scene with activity_knit as the first animation, limited by
        // pathMask.
        val info = KnittingScene.KnittingSceneInfo()

        runScript(
            GoTargetHumanCommand(info).apply {
                firstAnimation = "activity_knit"
                mask = pathMask
            },
        )
    }

    /**
     * Does nothing once disposed or while any script is set, so a script started before this runs
     * is kept.
     */
    private fun startScriptIfIdle() {
        if (!isDisposed) {
            if (script == null) runScript(GrandmaWanderScene())
        }
    }

    override fun doDispose() {
        bucket.dispose()
    }

    /**
     * The restart check is posted to threadController instead of running inside the finish call.
     */
    override fun doScriptFinish(script: Script) {
        threadController.post {
            startScriptIfIdle()
        }
    }
}
