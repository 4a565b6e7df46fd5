/*
 * Plays one or more Spine animations on a track of the script's actor and finishes when
 * non-looping ones end. start plays the first clip through script.tracker, queues the rest on the
 * same track and hooks a listener that sends every track event to onAnimationEvent. That handler
 * plays sounds and forwards named events, stops a looping clip when stopCondition holds, and on
 * event types 3 and 4 ends a non-looping command; update also ends it once the track entry is gone
 * or complete. Subclasses hook in through onAnimationStart, onComplete and onSpineEvent, and
 * callers set options before start.
 */
package app.command

import sound.AudioHandle
import geometry.Point2
import kotlin.random.Random
import landscape.spine.AnimationParams
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

open class PlayAnimationCommand : Command {
    lateinit var animations: List<String>
    private var queue = false
    private var anchor: Point2? = null
    private var holdLastFrame = false
    private var onStart: ((SpineTrackEntry) -> Unit)? = null
    private var onUpdate: (() -> Unit)? = null
    /**
     * The renamed JVM setter avoids a signature clash with the setSound function below.
     */
    @set:JvmName("assignSound")
    var sound: AudioHandle? = null
    /**
     * Used only when sound is null: one is picked at random per event.
     */
    private var sounds: Array<AudioHandle>? = null
    private var usePseudoZ = false

    var track: SpineTrackEntry? = null
        private set
    /**
     * NaN unless set, passed to AnimationParams as is; NamedAnimationCommand sets 0.
     */
    private var startTime = Float.NaN
    private var mixDuration = Float.NaN
    private var volume = 1f
    private var trackIndex = 0
    private var loop = false
    private var resetOnStart = false
    private var stopCondition: (() -> Boolean)? = null
    var onEvent: ((String) -> Unit)? = null
        /**
         * The setter would clash with setOnEvent, so both accessors get explicit JVM names.
         */
        @JvmName("getEventListener") get
        @JvmName("setEventListener") set

    constructor(animations: List<String>, queue: Boolean, loop: Boolean) : super() {
        setRunning(false)
        this.animations = animations
        this.queue = queue
        this.loop = loop
    }

    constructor() : super() {
        setRunning(false)
    }

    override fun start() {
        // animations must be set and non-empty; an unset lateinit list throws on access.
        require(animations.isNotEmpty())
        // Example: two clips with loop true fail here; a single clip may loop.
        require(animations.size == 1 || !loop) { "loop is not supported for multiple animations" }
        val track = script.tracker.playAnimation(
            trackIndex,
            AnimationParams(
                animations[0], loop, queue, holdLastFrame = holdLastFrame,
                startTime = startTime,
                mixDuration = mixDuration, resetOnStart = resetOnStart
            )
        )
        this.track = track
        onAnimationStart()
        // If the tracker returns null there is no onStart call and no listener, so only update can
        // end the command.
        if (track != null) {
            (this.onStart)?.invoke(track)
            track.setListener { t, trackNum, entry, eventName ->
                onAnimationEvent(track, t, trackNum, entry, eventName)
            }
        }
        // Later clips are queued behind the first on the same track with the same loop and mix
        // settings; only the first gets startTime, holdLastFrame and resetOnStart.
        for (i in 1 until animations.size) {
            script.tracker
                .playAnimation(
                    trackIndex,
                    AnimationParams(animations[i], loop = loop, queue = true, mixDuration = mixDuration)
                )
        }
        super.start()
    }

    override fun update(f: Float) {
        checkFrozenUpdate()
        this.onUpdate?.invoke()
        // While the script or this command asks for it, pseudoZ is pinned to the ground offset
        // each frame; finish sets it back to NaN.
        if (script.isPseudoZ() || usePseudoZ) getSpineActor().pseudoZ = getSpineActor().groundOffset

        // A non-looping command also ends here when its track slot is empty or complete, which
        // covers a null track from start.
        if (!loop) {
            val trackEntry = script.arenaActor.trackAt(trackIndex)
            if (trackEntry == null || trackEntry.isComplete) {
                finish()
                return
            }
        }
    }

    fun completeAndStop() {
        // onComplete runs before finish, so subclasses still see the track.
        onComplete()
        finish()
    }

    protected open fun onComplete() {}

    /** Called once the command's first clip has been set playing. */
    protected open fun onAnimationStart() {}

    fun setSound(a: AudioHandle?) {
        sound = a
    }

    fun setVolume(vol: Float) {
        volume = vol
    }

    fun setSounds(arr: Array<AudioHandle>?) {
        sounds = arr
    }

    fun setAnchor(anchor: Point2?) {
        this.anchor = anchor
    }

    fun setStopCondition(condition: (() -> Boolean)?) {
        this.stopCondition = condition
    }

    fun setStartTime(value: Float) {
        startTime = value
    }

    fun setOnStart(fn: ((SpineTrackEntry) -> Unit)?) {
        onStart = fn
    }

    fun setOnUpdate(fn: (() -> Unit)?) {
        onUpdate = fn
    }

    /** Calls [fn] with the track entry when the first animation starts. */
    fun onTrackStart(fn: (SpineTrackEntry) -> Unit) = setOnStart(fn)

    /** Steps the actor's track [track] by [dt] seconds. */
    fun advance(track: Int, dt: Float) = updateTrack(track, dt)

    fun setOnEvent(fn: ((String) -> Unit)?) {
        onEvent = fn
    }

    fun setUsePseudoZ(b: Boolean) {
        usePseudoZ = b
    }

    fun setHoldLastFrame(b: Boolean) {
        holdLastFrame = b
    }

    fun setMixDuration(mixDuration: Float) {
        this.mixDuration = mixDuration
    }

    fun setLoop(loop: Boolean) {
        this.loop = loop
    }

    fun setResetOnStart(r: Boolean) {
        this.resetOnStart = r
    }

    /**
     * Protected, unlike the other setters, so only subclasses pick the track.
     */
    protected fun setTrackIndex(trackIndex: Int) {
        this.trackIndex = trackIndex
    }


    override fun finish() {
        super.finish()
        if (script.isPseudoZ() || usePseudoZ) {
            getSpineActor().pseudoZ = Float.NaN
        }
        // track reads null once the command has ended.
        this.track = null
    }


    /** Called for every event of the command's track; [trackNum] is the event type. */
    protected open fun onSpineEvent(trackNum: Int, eventName: String) {}

    private fun onAnimationEvent(
        trackEntry: SpineTrackEntry,
        animationState: SpineAnimationState,
        trackNum: Int,
        entry: SpineTrackEntry,
        eventName: String
    ) {
        onSpineEvent(trackNum, eventName)
        // Only a looping command checks stopCondition, on each event of type 3; the clip is
        // stopped, then the command ends.
        if (this.loop && trackNum == 3) {
            val t = this.stopCondition
            if (t != null && t()) {
                trackEntry.stop()
                this.finish()
            }
        }
        // On event type 5 a sound, fixed or picked from sounds, plays only for the name snd, while
        // every name goes to the script and to onEvent.
        if (trackNum == 5) {
            var soundObject: AudioHandle? = sound
            if (soundObject == null) {
                val sounds = this.sounds
                if (sounds != null) {
                    soundObject = sounds.random(Random)
                }
            }
            if (soundObject != null) {
                if (eventName == "snd") {
                    script.stateMachine.playSoundObject(soundObject, volume = volume)
                }
            }
            this.script.dispatchSpineEvent(trackEntry, eventName)
            this.onEvent?.invoke(eventName)
        }
        // Non-looping ends are ignored while the script is not running; type 3 goes through
        // onComplete, type 4 just finishes if not already finished.
        if (script.isRunning && !this.loop) {
            when (trackNum) {
                3 -> {
                    this.completeAndStop()
                }
                4 -> {
                    if (!this.isFinished()) {
                        this.finish()
                    }
                }
            }
        }
    }

    override val name: String
        get() = "playAnimation([" + animations.joinToString(",") + "], queue=" + queue + ", loop=" + loop + ")"

    constructor(trackIndex: Int, animName: String, loop: Boolean, queue: Boolean) : this(
        listOf(animName), queue, loop
    ) {
        // trackIndex is set after delegation, so the primary constructor always leaves it at 0.
        this.trackIndex = trackIndex
    }

    /**
     * JvmOverloads gives Java callers the one-, two- and three-argument forms.
     */
    @JvmOverloads
    constructor(animName: String, queue: Boolean = false, loop: Boolean = false) : this(
        listOf(animName), queue, loop
    )

    /** Calls [fn] with the name of each event of the animation. */
    fun onEvent(fn: (String) -> Unit) = setOnEvent(fn)

    /** As [setOnStart]: [fn] gets the track when the animation starts. */
    fun setOnTrackStart(fn: (SpineTrackEntry) -> Unit) = setOnStart(fn)
}
