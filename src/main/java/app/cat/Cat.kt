/*
 * Sets up the cat actor and the hooks the arena calls while it runs. The init block sets the
 * skeleton, skin, scale, gait guides and run/walk transition animations. At runtime the cat turns
 * pose requests into CatChangePoseAction commands and tells the walker how fast each animation
 * moves the cat. When a script ends, it starts CatWanderScript again, but only while the cat is
 * active and not disposed. The cat owns one Fish, which it disposes together with itself.
 */
package app.cat

import animal.Animal
import animal.CatPose
import app.command.Command
import app.arena.ActivityResult
import app.arena.BaseArena
import app.arena.ScriptArenaActor
import app.ui.item.GuideItem
import app.ui.item.AnimationInfo
import landscape.spine.Curve
import time.units.AnimationNames
import rs.core.p
import rs.core.event.ObservableValue
import script.Script
import kotlin.math.pow

class Cat(arena: BaseArena) : Animal(arena) {
    /**
     * The three track times are only stored and returned through their getters and setters;
     * nothing in this class reads them itself.
     */
    private var headTrackTime: Long = 0
    private var tailTrackTime: Long = 0
    private var idleTrackTime: Long = 0
    val fish: Fish = Fish(arena)
    /** Held while the cat is being taken by the UFO, so a second abduction cannot start. */
    val releaseLock = ObservableValue(false)
    /**
     * Starts true; doScriptFinish restarts wandering only while this flag is set, so
     * setActive(false) stops that restart.
     */
    private var isActive = true

    init {
        name = "cat"
        label = "cat"
        groupName = "cat"
        slotNames = arrayOf("cat.skel")
        poseAnimation = "walk/default"
        defaultSkinName = "orange"
        flipMode = 2
        scale = 0.32812497f
        isDirty = true
        stride = 40.0f
        // The run guide starts disabled, and its curves are scaled by projectorScale so they
        // follow the display scale.
        gaitRun =
                GuideItem("run").apply {
                    this.scale = 6.7f
                    this.clickAction = Curve(19.26f * projectorScale)
                    this.longClickAction = Curve(203.7f * projectorScale)
                    this.enabled = false
                }

        // Keys are (from, to) gait pairs; switching run to walk plays run/to_walk and walk to run
        // plays run/from_walk, each with a projector-scaled value.
        overrides = mapOf(
                Pair("run", "walk") to AnimationInfo(388.07f * projectorScale, "run/to_walk"),
                Pair("walk", "run") to AnimationInfo(106.3f * projectorScale, "run/from_walk"),
        )
        walkSpeed = 400.0f
        isIdleLocked = true
    }

    /**
     * Returns a command instead of changing the pose at once, so the transition animations play
     * before the pose is set.
     */
    override fun createPose(pose: CatPose): Command {
        return CatChangePoseAction(pose)
    }

    /**
     * The walk guide is enabled only after loading; its click curve takes two scaled values,
     * unlike the long-click curve.
     */
    override fun onLoaded() {
        this.skin = "orange"
        gaitWalk.apply {
            this.enabled = true
            this.clickAction = Curve(25.5f * projectorScale, 25.2f * projectorScale)
            this.longClickAction = Curve(37.4f * projectorScale)
        }
    }

    override fun onTapAction() {
        context.handleActorTap("cat")
    }

    /**
     * Accepts a request only when the running script is a ScriptArenaActor that answers ACCEPT; no
     * script, or any other script type, gives false.
     */
    override fun canHandleRequest(request: String): Boolean {
        val currentScript: Script? = script
        return if (currentScript is ScriptArenaActor) {
            if (currentScript.resolveActivity(request) == ActivityResult.ACCEPT) return true
            return false
        } else {
            return false
        }
    }

    /**
     * The wander script is marked resumed before it runs, and all of this happens inside the
     * asynchronous load callback.
     */
    fun queueRunScript() {
        loadAsync {
            val defaultScript = CatWanderScript()
            defaultScript.markResumed()
            runScript(defaultScript)
        }
    }

    /**
     * For stop animations the name falls back in order: "walk/stop", then "walk/end_left", then
     * "walk/end_right" (and likewise for run). The 0.75 and 0.3 fractions match where
     * getSpeedForAnimation drops the stop speed to zero.
     */
    override fun getAnimationSpeed(animName: String): Float {
        var animName = animName
        if (animName == "walk/stop") {
            if (!spine.state.hasAnimation(animName)) animName = "walk/end_left"
            return animationDistance(
                    if (spine.state.hasAnimation(animName)) animName else "walk/end_right",
                    walkSpeed * gaitWalk.scale,
                    0.75f
            )
        } else if (animName == "run/stop") {
            if (!spine.state.hasAnimation(animName)) animName = "run/end_left"
            return animationDistance(
                    if (spine.state.hasAnimation(animName)) animName else "run/end_right", runSpeed, 0.3f
            )
        }
        // Every other animation uses the base class speed.
        return super.getAnimationSpeed(animName)
    }

    fun getHeadTrackTime(): Long {
        return headTrackTime
    }

    fun getTailTrackTime(): Long {
        return tailTrackTime
    }

    fun getIdleTrackTime(): Long {
        return idleTrackTime
    }

    /**
     * The fish is disposed with the cat, so it does not outlive its owner.
     */
    override fun doDispose() {
        fish.dispose()
        p("Cat.doDispose(), isDisposed=" + this.isDisposed + ", script=" + script)
    }

    /**
     * The restart is posted, so the checks run later on the thread controller, not during the
     * finishing call.
     */
    override fun doScriptFinish(script: Script) {
        threadController.post {
            if (!isDisposed && isActive) {
                // Skips the restart if another script has been started in the meantime.
                if (this.script == null) {
                    runScript(CatWanderScript())
                }
            }
        }
    }

    /**
     * Track animations never move the cat. Walk speed is walkSpeed times the walk guide scale.
     * "walk/start" ramps by the square root of progress, so at 0.25 it moves at half speed. Stop
     * animations keep full speed until their cutoff and then give zero, and the two idle
     * animations move only near their end.
     */
    override fun getSpeedForAnimation(name: String, progress: Float): Float {
        if (name.startsWith("walk/tracks")) return 0.0f
        val speed: Float = walkSpeed * gaitWalk.scale
        return when (name) {
            // Eased ramp from standing to walking speed
            "walk/start" -> speed * progress.pow(0.5f)
            "walk/stop" -> if (progress < 0.75f) speed else 0.0f
            "run/stop" -> if (progress < 0.3f) runSpeed else 0.0f
            "run/to_walk" -> {
                // Smoothstep blend from running to walking speed
                val runSpeed: Float = runSpeed
                // Smoothstep s = p²(3 − 2p), then a cube root, which shifts the blend toward walk
                // speed early. At p = 0.5, s = 0.5 and its cube root is about 0.794, so the speed
                // is runSpeed + 0.794·(walk − run).
                runSpeed + (speed - runSpeed) * (progress * progress * (3.0f - progress * 2.0f)).pow(0.33333334f)
            }
            "idle/turn_back_and_back" -> if (progress > 0.8f) speed else 0f
            "idle/shakes_off" -> if (progress > 0.75f) speed else 0f
            else -> super.getSpeedForAnimation(name, progress)
        }
    }


    fun setHeadTrackTime(headTrackTime: Long) {
        this.headTrackTime = headTrackTime
    }

    fun setTailTrackTime(tailTrackTime: Long) {
        this.tailTrackTime = tailTrackTime
    }

    fun setIdleTrackTime(idleTrackTime: Long) {
        this.idleTrackTime = idleTrackTime
    }

    /**
     * Only affects the automatic restart in doScriptFinish; a script that is already running is
     * left alone.
     */
    fun setActive(isActive: Boolean) {
        this.isActive = isActive
    }

    private val lastBenchTime: Long = 0
    private var lastMilkTime: Long = 0

    /** Clock time the cat was last petted on grandma's bench. */
    fun getLastBenchTime(): Long = lastBenchTime

    /** Clock time the cat last drank from the milk bowl. */
    fun getLastMilkTime(): Long = lastMilkTime

    fun setLastMilkTime(time: Long) {
        lastMilkTime = time
    }

    companion object {
        val sitIdleNames: Array<String> = AnimationNames.buildNames("sit/idle_", 5, 1)
        private const val sitTracksName = "sit/tracks"
        private val sitTracksHeadName = "$sitTracksName/head"
        private val sitTracksTailName = "$sitTracksName/tail"
        val lieRestIdleNames: Array<String> = AnimationNames.buildNames("lie/rest/idle_", 4, 1)
    }
}
