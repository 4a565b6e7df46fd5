package app.arena

import app.command.CallbackCommand
import app.command.Command
import app.command.CommandFactory
import app.command.CommandProcessor
import app.command.DelayAction
import app.command.NamedAnimationCommand
import app.command.PlayAnimationCommand
import app.command.ScriptCommand
import app.landscape2.Landscape
import app.landscape2.LandscapeView
import geometry.Color2
import geometry.Point2
import geometry.Vector3
import id.PathProvider
import landscape.spine.AnimationParams
import landscape.spine.SpineActor
import logging.Log
import moment.MomentDay
import moment.SpriteContext
import navigation.NavMesh
import rs.core.MpLogger
import rs.core.event.EventSignal
import rs.core.p
import rs.core.severe
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.pixi.CurveBatch
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import time.Clock
import debug.DebugFlags
import script.Script
import world.WorldContext
import kotlin.math.sqrt
import kotlin.random.Random

abstract class ScriptArenaActor(val id: String) : Actor2dScript(null) {
    var mask = 0
    val commandProcessor: CommandProcessor by lazy { CommandProcessor(this) }
    val commandFactory: CommandFactory by lazy { CommandFactory(this) }
    val stateMachine: ArenaSoundPlayer by lazy { arenaActor.boundsHelper }
    open val tracker: SpineAnimationPlayer by lazy { SpineAnimationPlayer(this) }
    lateinit var nav: NavMesh
    var locked = false
    var elapsedTime: Long = 0
        private set
    private var loop: Boolean = false
    var aiFunc: ((Any?) -> Unit)? = null
        private set
    protected var interaction: DuelScripts? = null
        set(value) {
            if (field != value) {
                field = value
                if (value != null && !value.isInitialized()) {
                    value.initialize()
                }
            }
        }
    open val target: ArenaTarget? = null
    private val enabled = true

    var firstAnimation: String? = null
    var secondAnimation: String? = null

    var cancelled = false

    var needsInit = true
    var finished = false
    var debug = false
    var hidden = false

    private val thinkQueue = EventSignal()

    protected var transitioning = false
        private set
    val arenaActor: ArenaActor
        get() = actor as ArenaActor
    var paused = false
        set(value) {
            if (field == value) return
            field = value
        }
    val worldModel: Landscape
        get() = landscapeView.landscape
    val landscapeView: LandscapeView
        get() = arenaActor.landscapeView
    protected val worldContext: WorldContext by lazy {
        worldModel.context.worldContext
    }
    protected val spriteContext: SpriteContext by lazy {
        worldModel.context.spriteContext
    }

    protected val assetContext: MomentDay by lazy {
        worldModel.context.momentDay
    }

    val actorModel: BaseArena
        get() = arenaActor.arena

    val actorContainer: DisplayObjectContainer
        get() = actorModel.container

    protected val pathFinder: PathProvider by lazy { arenaActor.renderContext }

    /**
     * Seeded from the clock plus the identity hash so separate actors get different sequences.
     */
    protected val idGenerator: Random by lazy { Random(Clock.now() + hashCode()) }


    val controller: LevelCatalog
        get() = actorModel.actorFactory

    val actorState: AnimationPlayer
        get() = actorModel.helper
    val listeners = mutableSetOf<SpineActor.ActorEventListener>()
    val trackPairs = ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>()
    private val approachList = ArrayList<ApproachData>()

    // Debug trace of recent positions, drawn in screen space.
    private var traceTimer = 0L
    private val tracePoints = ArrayList<Point2>()
    private val traceBatch: CurveBatch? by lazy {
        actorContainer.getChildByNameOrNull("${actor.getName()}_trace") as? CurveBatch
    }

    private val allowedDirections: NavMesh by lazy {
        nav.subMesh(listOf(9, 34, 2, 3))
    }

    val offset = Point2(0f)

    val offsetPosition: Point2
        get() {
            return Point2(actor.getWorldX(), actor.getWorldZ()).subtract(offset)
        }

    open val scale: Float = 1f
    val speedScale: Float = DebugFlags.timeSpeed
    protected val rotationScale: Float = 1f
    open val defaultSpeed: Float
        get() = 0f
    val elapsedSeconds: Float
        get() = elapsedTime.toFloat() / 1000f

    val spineObject: SpineObject
        get() = actor.content as SpineObject

    protected val contextName: String
        get() = worldModel.context.momentDay.id

    val actorDirection: Int
        get() = arenaActor.getDirection()

    open fun getBlendTime(cur: String, next: String): Float {
        if (transitioning) return 0f
        // No blend when nothing is playing yet, when leaving a flip variant of the current move
        // mode, or between two rotation animations; other changes blend over 0.25 s.
        if (cur == "") return 0f
        if (cur.startsWith(arenaActor.getMoveMode() + "/") && cur.contains("_flip_")) return 0f
        if (cur.startsWith("rotation/") && next.startsWith("rotation/")) return 0f
        return 0.25f
    }

    fun addDelay(time: Long) {
        add(DelayAction(time))
    }

    fun addDelayThen(time: Long, callback: () -> Unit) {
        val cmd: Command = DelayAction(time)
        cmd.onFinish.add { cmdDelay ->
            if (isStarted && !isCancelled && !cmdDelay.isCancelled()) {
                callback()
            }
        }
        add(cmd)
    }

    fun applyTarget(target: ArenaTarget) {
        target.apply(arenaActor)
        val renderer = target.renderer ?: return
        add(renderer)
    }

    protected open fun startScript() {
        beforeStart()
        // A script whose beforeStart queued nothing and whose current command is done finishes at
        // once instead of starting a feed task.
        if (commandProcessor.isQueueEmpty() && commandProcessor.current.isDone()) {
            finish()
        } else {
            add(FeedTask().also {
                it.loop = loop
            })
        }
    }

    protected fun setLoop(loop: Boolean) {
        this.loop = loop
    }

    fun addPlay(name: String, loop: Boolean = false, canBeInterrupted: Boolean = false) {
        add(createPlayCommand(name, loop, canBeInterrupted))
    }

    fun addPlayBlended(name: String, loop: Boolean = false, canBeInterrupted: Boolean = false) {
        val command = createPlayCommand(name, loop, canBeInterrupted)
        // A NaN start time is passed to the play command in place of a fixed start time.
        command.setStartTime(Float.NaN)
        add(command)
    }

    /**
     * While the processor is executing, new commands go to the pending list instead of the live
     * queue, so the queue is not changed in the middle of a tick.
     */
    fun add(cmd: Command, onDone: ((Any?) -> Unit)? = null) {
        cmd.onFinish.add { onDone?.invoke(cmd) }
        if (commandProcessor.isExecuting()) {
            commandProcessor.addPending(cmd)
        } else {
            commandProcessor.addCommand(cmd)
        }
    }

    fun resetActor() {
        arenaActor.resetState()
    }

    protected fun spawn(i: Int, dx: Float = 0f, dz: Float = 0f) {
        resetActor()
        val point = nav.getNode(i).position
        actor.setWorldX(point.data[0] + dx)
        actor.setWorldZ(point.data[1] + dz)
    }

    protected fun placeAt(x: Float, z: Float) {
        resetActor()
        actor.setWorldX(x)
        actor.setWorldZ(z)
    }

    protected fun spawnAtNodeOffset(i: Int, offset: Point2) {
        spawn(i, offset.data[0], offset.data[1])
    }

    protected open fun checkActivity(activityId: String): ActivityResult {
        return ActivityResult.REJECT
    }

    protected fun placeAtWorld(worldPos: Point2) {
        placeAt(worldPos.data[0], worldPos.data[1])
    }

    protected open fun beforeStart() {
    }

    protected open fun onInteractionCancelled() {
        // default no-op
    }

    open fun think() {
        if (isSuspended()) {
            return
        }
        thinkQueue.dispatch()
        if (!isThinkingPaused()) {
            onIdle()
        }
        // More than 200 thinks within one wall-clock second records the actor and script names for
        // diagnostics, and more than 300 is treated as an infinite loop and throws.
        if (thinkCount > 200) {
            Log.putString("Actor.name", actor.getName())
            Log.putString("Script.id", id)
            if (thinkCount > 300) {
                throw IllegalStateException("Too many thinkings, looks like an infinite loop.")
            }
        }
        thinkCount++
        val time = Clock.now() / 1000
        if (lastThinkSecond != time) {
            lastThinkSecond = time
            thinkCount = 0
        }
    }

    private var thinkCount = 0L
    private var lastThinkSecond = 0L

    open fun createPlayCommand(name: String, loop: Boolean, canBeInterrupted: Boolean): PlayAnimationCommand {
        return NamedAnimationCommand(name, loop, canBeInterrupted)
    }

    fun toImageSpace(posWS: Point2): Point2 {
        // Projection needs a positive depth, so a depth below 1e-6 is logged and clamped; this
        // writes into the caller's point.
        if (posWS.data[1] < 0.000001f) {
            severe("${actor.getName()}.toImageSpace() z is too small: ${posWS.data[1]}. worldZ=${actor.getWorldZ()}")
            posWS.data[1] = 0.000001f
        }
        return landscapeView.projector.project(Vector3(posWS.data[0], 0f, posWS.data[1]))
    }

    protected open fun isBlocking(): Boolean {
        return false
    }

    /**
     * Calling this can have side effects: a pending init triggers reset(), and a script with no
     * owning ScriptArenaActor marks its actor as exited.
     */
    override fun isFinished(): Boolean {
        if (needsInit) {
            reset()
        }
        if (finished) return true
        if (isBlocking()) return true
        // When the owner is a ScriptArenaActor, this script is finished only when its owner is
        // finished, checked recursively up the chain.
        val queue = parent as? ScriptArenaActor ?: run {
            actor.exited()
            return true
        }
        return queue.isFinished()
    }

    fun toImageSpace(posWS: Vector3): Point2 {
        // Same clamp as the Point2 overload, applied to the z component of the caller's vector.
        if (posWS.data[2] < 0.000001f) {
            severe("${actor.getName()}.toImageSpace() z is too small: ${posWS.data[2]}. worldZ=${actor.getWorldZ()}")
            posWS.data[2] = 0.000001f
        }
        return landscapeView.projector.project(posWS)
    }

    /** Called when a spine event fires on this actor. Override to handle custom events. */
    protected open fun onSpineEvent(track: SpineTrackEntry, eventName: String) {
    }

    /** Routes a spine event to the owning script first, then to this actor's own handler. */
    fun dispatchSpineEvent(track: SpineTrackEntry, eventName: String) {
        (parent as? ScriptArenaActor)?.dispatchSpineEvent(track, eventName)
        onSpineEvent(track, eventName)
    }

    /** If true, think() skips onIdle(). */
    protected open fun isThinkingPaused(): Boolean = false

    /** Hook run by triggerThink(). */
    protected open fun onThink() {
    }

    fun hasFlag(i: Int) = (i and mask) != 0

    fun toWorldSpace(posIS: Point2): Vector3 {
        return toWorldSpaceAtHeight(posIS, landscapeView.projector.zAtScreenY(posIS.data[1]))
    }

    protected open fun onIdle() {
        // default no-op
    }

    fun injectAI(interaction: DuelScripts, func: (Any?) -> Unit) {
        if (MpLogger.rd && (debug || arenaActor.isDebug())) {
            p("=== ${actor.getName()}: injectAI")
        }
        this.interaction = interaction
        aiFunc = func
    }

    fun toWorldSpaceAtHeight(posIS: Point2, z: Float): Vector3 {
        return Vector3(landscapeView.projector.worldX(posIS.data[0], z), landscapeView.projector.worldY(posIS.data[1], z), z)
    }

    fun isRunningGait(): Boolean {
        return arenaActor.getMoveMode() == "run"
    }

    fun extractAI() {
        if (MpLogger.rd && (debug || arenaActor.isDebug())) {
            p("=== ${actor.getName()}: extractAI")
        }
        // Must only be called while an interaction is injected; otherwise this throws.
        val interaction = interaction ?: throw IllegalStateException("Required value was null.")
        // The cancel hook runs only when the interaction ended before its actor finished and the
        // actor is still live.
        if (!interaction.isActorFinished() && !actor.isDisposed()) {
            onInteractionCancelled()
        }
        aiFunc = null
        this.interaction = null
    }

    protected val isInteractive: Boolean
        get() {
            return arenaActor.isInteractive()
        }

    private fun updateApproaches() {
        approachList.forEach { approach ->
            if (approach.cachedActor == null) {
                approach.cachedActor =
                    (actorContainer.getChildByNameOrNull(approach.actorName) as? SpineActor)
            }
            // Actors not yet found on the container or not yet loaded are skipped and looked up
            // again on the next tick.
            val item = approach.cachedActor ?: return@forEach
            if (!item.spine.isLoaded()) return@forEach
            val pos = Point2(item.getWorldX(), item.getWorldZ()).subtract(offsetPosition)
            // Squared distances are compared to avoid a square root; onApproached fires once on
            // each entry into the radius and again only after the actor has left it.
            val dist = pos.data[0] * pos.data[0] + pos.data[1] * pos.data[1]
            if (dist <= approach.dist * approach.dist) {
                if (!approach.isInside) {
                    approach.isInside = true
                    onApproached(approach)
                    approach.approachCount++
                }
            } else {
                approach.isInside = false
            }
        }
    }

    protected fun addApproach(data: ApproachData) {
        approachList.add(data)
    }

    protected open fun onApproached(data: ApproachData) {
    }

    fun extractMatchingAI(func: (Any?) -> Unit): Boolean {
        // AI is removed only when the same function instance that was injected is passed in.
        if (aiFunc == func) {
            extractAI()
            return true
        }
        return false
    }

    protected fun isInMotion(): Boolean {
        return arenaActor.isInMotion()
    }

    open fun getAnimationSpeed(i: Int, name: String): Float {
        // Only walk animations on track 0 follow the actor's walk speed.
        if (name.startsWith("walk/") && i == 0) {
            return arenaActor.getWalkSpeed()
        }
        if (name.startsWith("rotation/")) return rotationScale
        return 1f
    }

    fun getImageSpaceDelta(srcWS: Point2, dstWS: Point2): Point2 {
        return toImageSpace(dstWS).subtract(toImageSpace(srcWS))
    }

    // Smoothstep falloff inside an ellipse around a fixed world area.
    fun getZoneWeight(pos: Point2): Float {
        // The ellipse is centred at (-1000, 650) with semi-axes 530 in x and 125 in z; the weight
        // is 25 at the centre and 0 on or outside the edge. Example: a point at (-1000, 650) gives
        // x=z=0, weight 1, result 1*1*(3-2)*25 = 25.
        val x = (pos.data[0] + 1000f) / 530f
        val z = (pos.data[1] - 650f) / 125f
        val weight = maxOf(1f - x * x - z * z, 0f)
        return weight * weight * (3f - weight * 2f) * 25f
    }

    override fun doTick(delta: Long) {
        val deltaMs = delta.toFloat()
        val deltaSec = deltaMs / 1000f
        // Script time is scaled by the debug time speed, so elapsedSeconds runs faster or slower
        // than wall time; the truncating toLong() drops fractional milliseconds each tick.
        elapsedTime += (deltaMs * DebugFlags.timeSpeed).toLong()
        // Ticking only happens while the actor is live and its spine skeleton is loaded with a
        // valid handle; any other state is treated as a fatal error and falls through to the
        // diagnostic logging and throw below.
        if (!actor.isDisposed() && spineObject.isLoaded() && spineObject.getSkeletonHandle() != -1) {
            super.doTick(delta)
            // A paused script still runs the base tick above but skips commands, tracing, track
            // syncing and approach checks.
            if (paused) {
                return
            }
            arenaActor.preTick()
            // Commands advance only while no sub-script is running, so the sub-script drives the
            // actor until it finishes.
            if (subScript == null) {
                commandProcessor.tick(deltaSec)
            }
            traceTimer += delta
            val trace = traceBatch
            // A trace point is sampled at most every 200 ms and only when a trace batch child
            // exists; with 30 points kept, the trail covers about six seconds.
            if (trace != null && traceTimer >= 200L) {
                tracePoints.add(offsetPosition)
                if (tracePoints.size > 30) {
                    tracePoints.removeFirst()
                }
                traceTimer = 0L
                val points = Array(tracePoints.size) { i ->
                    val point = tracePoints[i]
                    val projector = worldModel.projector
                    Point2(projector.toScreenX(point.data[0], point.data[1]), projector.toScreenY(0f, point.data[1]))
                }
                trace.setPoints(points)
                val colors = Array(tracePoints.size) { i ->
                    Color2(1f, 0.5f, 0f, sqrt(i.toFloat() / tracePoints.size))
                }
                trace.setColors(colors)
            }
            val current = spineObject.getState().getCurrent(0)
            if (current != null) {
                // Each secondary track paired with the current track 0 entry is kept at the same
                // track time, so the two animations stay in step.
                for (pair in trackPairs) {
                    if (pair.first == current) {
                        pair.second.setTrackTime(pair.first.getTrackTime())
                    }
                }
            }
            updateApproaches()
            arenaActor.postTick()
            return
        }
        Log.putBoolean("actor.isDisposed", actor.isDisposed())
        Log.putBoolean("actor.isOnStage", actor.isOnStage())
        Log.putBoolean("obj.isLoaded", spineObject.isLoaded())
        Log.putBoolean("obj.isDisposed", spineObject.isDisposed())
        Log.putInt("obj.handle", spineObject.getSkeletonHandle())
        Log.putString("name", actor.getName())
        Log.putString("script.id", id)
        throw IllegalStateException("actor is disposed or obj is NOT loaded")
    }

    open fun onInit() {
    }

    open fun onFrame(i: Int) {}

    open fun onDirectionChange(byActor: Boolean) {}

    private fun onActorDirectionChange() {
        setActorDirection(actor.getDirection())
        onDirectionChange(true)
    }

    fun setActorDirection(direction: Int) {
        arenaActor.setDirection(direction)
    }

    override fun reset() {
        // A suspended script ignores reset, so its current command is not cancelled and it is not
        // restarted.
        if (isSuspended()) {
            return
        }
        super.reset()
        commandProcessor.current.cancel()
        startScript()
    }

    override fun doInit() {
        super.doInit()
        onInit()
        arenaActor.scenePlayer.post(AnimationPlayer.SceneEvent("appear", this))
        if (isSuspended()) {
            startScript()
        }
    }

    override fun onStart() {
        super.onStart()
        firstAnimation?.let { arenaActor.setPrimaryAnimation(it) }
        secondAnimation?.let { arenaActor.setSecondaryAnimation(it) }
        arenaActor.setAnimationOverride(null)
        arenaActor.setSpeedFactor(1f)
        setActorDirection(actor.getDirection())
        actor.onDirectionChange.add(::onActorDirectionChange)
    }

    override fun onSubScriptFinish(subScript: Script) {
        super.onSubScriptFinish(subScript)
        if (!subScript.isCancelled && arenaActor.isIdle()) {
            finish()
        }
    }

    override fun doFinish() {
        super.doFinish()
        // Direction listener added in doStart is removed here so a finished script no longer
        // reacts to direction changes.
        arenaActor.onDirectionChange.remove(::onActorDirectionChange)
        approachList.clear()
        traceBatch?.clear()
    }

    open fun onCommandReset(v: Command) {
        trackPairs.clear()
    }

    fun triggerThink() {
        onThink()
    }

    fun resolveActivity(activity: String): ActivityResult {
        val script = subScript
        // A running sub-script answers first; this script's own answer is used only when the
        // sub-script returns PASS.
        if (script is ScriptArenaActor) {
            val result = script.resolveActivity(activity)
            if (result != ActivityResult.PASS) {
                return result
            }
        }
        return checkActivity(activity)
    }

    fun cancelAll() {
        commandProcessor.current.cancel()
        commandProcessor.commandQueue.forEach {
            it.setCancelled(true)
        }
        commandProcessor.pendingCommands.forEach {
            it.setCancelled(true)
        }
        subScript?.reset()
    }

    fun finishScript() {
        (subScript as? ScriptArenaActor)?.reset()
        commandProcessor.current.cancel()
        commandProcessor.reset()
    }

    fun run(script: Script, onDone: ((Any?) -> Unit)? = null) {
        enqueueCommand(ScriptCommand(script, onDone))
    }

    fun enqueueCommand(cmd: Command) {
        // The queue must be empty; the new command is added and any pending commands are then
        // flushed behind it.
        check(commandProcessor.isQueueEmpty()) { "Command processor is not empty" }
        commandProcessor.addCommand(cmd)
        commandProcessor.flushPending()
    }

    override fun finish() {
        // Animations are reset only if this script set a primary or secondary animation.
        if (secondAnimation != null || firstAnimation != null) {
            arenaActor.resetAnimations()
        }
        commandProcessor.clear()
        super.finish()
    }

    open fun runTransitionAnimations(cur: String, next: String, loop: Boolean, startTime: Float = Float.NaN, onFinish: (Boolean) -> Unit = {}): SpineTrackEntry? {
        return playTransition(cur, next, loop, true, startTime, onFinish)
    }

    /**
     * With turn animations available and present in the skeleton, they are queued on track 0 one
     * after another and onFinish(true) fires when the last one reports event type 3; otherwise the
     * target animation plays directly.
     */
    protected fun playTransition(cur: String, next: String, loop: Boolean, normal: Boolean, startTime: Float, onFinish: (Boolean) -> Unit): SpineTrackEntry? {
        val tunCandidates = arenaActor.getTurnAnimations(cur, next)
        val track = arenaActor.getTrack(0)
        // Any listener left from an earlier transition is removed first so its onFinish cannot
        // fire for this one.
        track?.removeListener()
        return if (normal && tunCandidates != null && spineObject.getState().hasAnimation(tunCandidates[0])) {
            var entry: SpineTrackEntry? = null
            var delay = startTime
            var enqueue = false
            tunCandidates.forEach { turnTarget ->
                entry = tracker.playAnimation(0, AnimationParams(turnTarget, false, enqueue, false, 0f, delay))
                delay = 0.04f
                enqueue = true
            }
            // The last queued entry gets the listener; the candidate list must not be empty or
            // this throws.
            val result = entry ?: throw IllegalStateException("Required value was null.")
            result.setListener { _, type, _, _ ->
                if (type == 3) {
                    onFinish(true)
                }
            }
            result
        } else {
            if (tunCandidates != null) {
                // With turn animations available, a non-normal call reports true at once, while a
                // normal call whose turn animation is missing from the skeleton reports false.
                onFinish(!normal)
            }
            // The flag is set only for the duration of this playAnimation call, so getBlendTime
            // returns 0 and a non-normal transition switches without blending.
            transitioning = !normal
            val tunTarget = next
            val entry: SpineTrackEntry? = tracker.playAnimation(0, AnimationParams(tunTarget, loop, false, false, 0f, startTime))
            transitioning = false
            entry
        }
    }

    open fun getTransitionAnimations(cur: String, next: String): Array<String>? {
        val tun = arenaActor.getActorInfo()
        if (tun != null) {
            val wait = tun.transitionAnimation
            if (wait != null) {
                return arrayOf(wait)
            }
        }

        if (arenaActor.turnableAnimations.contains(cur) && arenaActor.turnableAnimations.contains(next)) {
            return arrayOf(arenaActor.getAnimationName("turn"))
        }
        return null
    }

    override fun toString(): String {
        return "ScriptArenaActor, id=$id"
    }

    fun addCallback(callback: (Any?) -> Unit) {
        val command = CallbackCommand(callback)
        if (commandProcessor.isExecuting()) {
            commandProcessor.addPending(command)
        } else {
            commandProcessor.addCommand(command)
        }
    }

    fun add(script: Script, onDone: ((Any?) -> Unit)? = null) {
        // A nested actor script is given this script's actor before it is wrapped in a command.
        if (script is ScriptArenaActor && hasActor()) {
            script.actor = actor
        }
        val cmd = ScriptCommand(script, onDone)
        if (commandProcessor.isExecuting()) {
            commandProcessor.addPending(cmd)
        } else {
            add(cmd)
        }
    }

    inner class ActivityCommand(type: String) : AnimationPlayer.SceneEvent(type, this@ScriptArenaActor, exclusive = true)

    override var actor: Actor
        get() = super.actor
        set(value) {
            super.actor = value
            nav = arenaActor.cameraTransform
        }

    data class ApproachData(
        val actorName: String,
        var cachedActor: SpineActor? = null,
        val dist: Float,
        var approachCount: Int = 0,
        var isInside: Boolean = false
    )

    companion object
}
