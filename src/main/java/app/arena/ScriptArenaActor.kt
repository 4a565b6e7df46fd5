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
import landscape.spine.AnimationParams
import landscape.spine.SpineActor
import logging.Log
import rs.lib.mp.pixi.GlRenderStage
import time.WeatherState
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
import weather.WorldContext
import kotlin.math.sqrt
import kotlin.random.Random

abstract class ScriptArenaActor(val id: String) : Actor2dScript(null) {
    var mask = 0
    val commandProcessor: CommandProcessor by lazy { CommandProcessor(this) }
    val commandFactory: CommandFactory by lazy { CommandFactory(this) }
    val stateMachine: ArenaSoundPlayer by lazy { arenaActor.arenaSoundPlayer }
    open val tracker: SpineAnimationPlayer by lazy { SpineAnimationPlayer(this) }
    lateinit var nav: NavMesh
    var locked = false
    /** Navigation node the actor last walked to, -1 when unknown. */
    var currentNode = -1
    var aiEnabled = true
    var elapsedTime: Long = 0
        private set
    private var loop: Boolean = false
    var aiFunc: ((ScriptArenaActor) -> Unit)? = null
        private set
    protected var interaction: DuelScripts? = null
        set(value) {
            if (field != value) {
                field = value
                if (value != null && !value.initialized) {
                    value.initialize()
                }
            }
        }
    /** A script that runs as the current command (and has not finished) is the current one, down to the innermost. */
    override val current: Script
        get() = (commandProcessor.getCurrent() as? ScriptCommand)?.runScript?.takeIf { it.isRunning }?.current ?: super.current
    /** The interaction currently injected by injectAI, null when none. */
    val activeInteraction: DuelScripts? get() = interaction
    open val target: ArenaTarget? = null
    private val enabled = true

    var firstAnimation: String? = null
    var secondAnimation: String? = null

    var cancelled = false

    var needsInit = true
    open var finished = false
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
            onPausedChanged(value)
        }

    /** Called when [paused] changes. */
    protected open fun onPausedChanged(paused: Boolean) {}

    /** Whether the script's world is ready for it to run. */
    open fun isReady(): Boolean = true
    val worldModel: Landscape
        get() = landscapeView.landscape
    val landscapeView: LandscapeView
        get() = arenaActor.landscapeView
    protected val worldContext: WorldContext by lazy {
        worldModel.context.weather
    }
    protected val spriteContext: GlRenderStage by lazy {
        worldModel.context.engine
    }

    protected val assetContext: WeatherState by lazy {
        worldModel.context.moment
    }

    val actorModel: BaseArena
        get() = arenaActor.arena

    val actorContainer: DisplayObjectContainer
        get() = actorModel.getContainer()

    protected val pathFinder: NavMesh by lazy { arenaActor.cameraTransform }

    /**
     * Seeded from the clock plus the identity hash so separate actors get different sequences.
     */
    protected val idGenerator: Random by lazy { Random(Clock.now() + hashCode()) }


    val controller: LevelCatalog
        get() = actorModel.getActorFactory()

    val actorState: AnimationPlayer
        get() = actorModel.helper
    val listeners = mutableSetOf<ScriptArenaActor>()
    val trackPairs = ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>()
    private val approachList = ArrayList<ApproachData>()

    // Debug trace of recent positions, drawn in screen space.
    private var traceTimer = 0L
    private val tracePoints = ArrayList<Point2>()
    private val traceBatch: CurveBatch? by lazy {
        actorContainer.getChildByNameOrNull("${actor.name}_trace") as? CurveBatch
    }

    private val allowedDirections: NavMesh by lazy {
        nav.subMesh(listOf(9, 34, 2, 3))
    }

    val offset = Point2(0f)

    val offsetPosition: Point2
        get() {
            return Point2(actor.worldX, actor.worldZ).minus(offset)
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
        get() = worldModel.context.seasonId ?: ""

    val actorDirection: Int
        get() = arenaActor.direction

    open fun getBlendTime(cur: String, next: String): Float {
        if (transitioning) return 0f
        // No blend when nothing is playing yet, when leaving a flip variant of the current move
        // mode, or between two rotation animations; other changes blend over 0.25 s.
        if (cur == "") return 0f
        if (cur.startsWith(arenaActor.gaitName + "/") && cur.contains("_flip_")) return 0f
        if (cur.startsWith("rotation/") && next.startsWith("rotation/")) return 0f
        return 0.25f
    }

    fun addDelay(time: Long) {
        add(DelayAction(time))
    }

    fun addDelayThen(time: Long, callback: () -> Unit) {
        val cmd: Command = DelayAction(time)
        cmd.onFinish.add { cmdDelay ->
            if (isStarted && !isCancelled && !cmd.isCancelled) {
                callback()
            }
        }
        add(cmd)
    }

    fun applyTarget(target: ArenaTarget) {
        target.apply(arenaActor)
        val renderer = target.getRenderer() ?: return
        add(renderer)
    }

    protected open fun startScript() {
        beforeStart()
        // A script whose beforeStart queued nothing and whose current command is done finishes at
        // once instead of starting a feed task.
        if (commandProcessor.isQueueEmpty() && commandProcessor.getCurrent().isFinished()) {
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
        if (commandProcessor.isExecuting) {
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
        actor.worldX = point.values[0] + dx
        actor.worldZ = point.values[1] + dz
    }

    protected fun placeAt(x: Float, z: Float) {
        resetActor()
        actor.worldX = x
        actor.worldZ = z
    }

    protected fun spawnAtNodeOffset(i: Int, offset: Point2) {
        spawn(i, offset.values[0], offset.values[1])
    }

    protected open fun checkActivity(activityId: String): ActivityResult {
        return ActivityResult.REJECT
    }

    protected fun placeAtWorld(worldPos: Point2) {
        placeAt(worldPos.values[0], worldPos.values[1])
    }

    protected open fun beforeStart() {
    }

    private var exclusive = false

    private var interactiveRequest: Boolean? = null

    /** Whether the user may tap the script's actor; applied when the script gets its actor. */
    fun setInteractive(value: Boolean) {
        interactiveRequest = value
        if (hasActor()) arenaActor.isInteractive = value
    }

    /** An exclusive script's appearance stops the other scene events of the arena. */
    fun setExclusive(value: Boolean) {
        exclusive = value
    }

    /** Called when the script gets its actor. */
    protected open fun onAttach() {}

    /** Readies the actor for the script before it is started. */
    fun prepare() {
        onPrepare()
    }

    protected open fun onPrepare() {}

    /** Called when the script finishes, cancelled or not. */
    protected open fun onExit() = cleanUp()

    /** Runs as the script finishes, as the snowball fight's scripts name their end. */
    open fun cleanUp() {}

    /** The interaction ended before the script finished (a pair scene's side took out its AI): the actor's part in the activity ends there, so the script's idle moves on. */
    protected open fun onInteractionCancelled() {
        arenaActor.clearActivity()
        // An actor that its scene has reset (hidden, off its level: the cat fight's winner) has no part left to walk off
        // from: its script ends.
        if (arenaActor.isIdle) finish()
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
            Log.putString("Actor.name", actor.name)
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
        if (posWS.values[1] < 0.000001f) {
            severe("${actor.name}.toImageSpace() z is too small: ${posWS.values[1]}. worldZ=${actor.worldZ}")
            posWS.values[1] = 0.000001f
        }
        return worldModel.camera.project(Vector3(posWS.values[0], 0f, posWS.values[1]))
    }

    /** Runs each tick before the script and its commands update. */
    protected open fun onBeforeUpdate() {}

    /** True when the actor's depth order follows its ground offset while its animations play. */
    open fun isPseudoZ(): Boolean = false

    open fun isBlocking(): Boolean {
        return false
    }

    /** Whether the commands the script starts are marked blocked; a script's [isBlocking] acts as it answers, so it is not asked. */
    open fun isBlocked(): Boolean = false

    /**
     * The actor has walked out of view (ScriptedWalk): the innermost script that handles it
     * ([isBlocking]) answers, else its owner, and a script with no owning ScriptArenaActor marks
     * its actor as exited. A pending init triggers reset() first.
     */
    fun exit(): Boolean {
        if (needsInit) {
            reset()
        }
        if (finished) return true
        if (isBlocking()) return true
        // When the owner is a ScriptArenaActor, the exit goes on to it, checked recursively up
        // the chain.
        val queue = parent as? ScriptArenaActor ?: run {
            actor.exited()
            return true
        }
        return queue.exit()
    }

    fun toImageSpace(posWS: Vector3): Point2 {
        // Same clamp as the Point2 overload, applied to the z component of the caller's vector.
        if (posWS.data[2] < 0.000001f) {
            severe("${actor.name}.toImageSpace() z is too small: ${posWS.data[2]}. worldZ=${actor.worldZ}")
            posWS.data[2] = 0.000001f
        }
        return worldModel.camera.project(posWS)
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

    /** Sets the bits of [i] in [mask]. */
    fun setFlag(i: Int) {
        mask = mask or i
    }

    /** Starts loading the actor's skeleton and textures when they are not loaded yet. */
    fun resolveRenderContext() {
        arenaActor.loadAsync()
    }

    fun toWorldSpace(posIS: Point2): Vector3 {
        return toWorldSpaceAtHeight(posIS, worldModel.camera.zAtScreenY(posIS.values[1]))
    }

    protected open fun onIdle() {
        // default no-op
    }

    /** Puts the actor in its idle pose (its pose animation looped on track 0); scripts with their own idle override it. */
    protected open fun playIdle() {
        if (arenaActor.poseAnimation.isNotEmpty()) arenaActor.setAnimation(0, arenaActor.poseAnimation, true)
    }

    fun injectAI(interaction: DuelScripts, func: (ScriptArenaActor) -> Unit) {
        if (MpLogger.rd && (debug || arenaActor.verbose)) {
            p("=== ${actor.name}: injectAI")
        }
        this.interaction = interaction
        aiFunc = func
    }

    fun toWorldSpaceAtHeight(posIS: Point2, z: Float): Vector3 {
        return Vector3(worldModel.camera.toWorldX(posIS.values[0], z), worldModel.camera.toWorldY(posIS.values[1], z), z)
    }

    fun isRunningGait(): Boolean {
        return arenaActor.gaitName == "run"
    }

    fun extractAI() {
        if (MpLogger.rd && (debug || arenaActor.verbose)) {
            p("=== ${actor.name}: extractAI")
        }
        // Must only be called while an interaction is injected; otherwise this throws.
        val interaction = interaction ?: throw IllegalStateException("Required value was null.")
        // The cancel hook runs only when the interaction ended before its actor finished and the
        // actor is still live.
        if (!interaction.actorFinished && !actor.isDisposed) {
            onInteractionCancelled()
        }
        aiFunc = null
        this.interaction = null
    }

    protected val isInteractive: Boolean
        get() {
            return arenaActor.isInteractive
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
            if (!item.spine.isLoaded) return@forEach
            val pos = Point2(item.worldX, item.worldZ).minus(offsetPosition)
            // Squared distances are compared to avoid a square root; onApproached fires once on
            // each entry into the radius and again only after the actor has left it.
            val dist = pos.values[0] * pos.values[0] + pos.values[1] * pos.values[1]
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

    fun extractMatchingAI(func: (ScriptArenaActor) -> Unit): Boolean {
        // AI is removed only when the same function instance that was injected is passed in.
        if (aiFunc == func) {
            extractAI()
            return true
        }
        return false
    }

    protected fun isInMotion(): Boolean {
        return commandFactory.getVelocity().length != 0f
    }

    open fun getAnimationSpeed(i: Int, name: String): Float {
        // Only walk animations on track 0 follow the actor's walk speed.
        if (name.startsWith("walk/") && i == 0) {
            return arenaActor.getAnimationSpeed(name)
        }
        if (name.startsWith("rotation/")) return rotationScale
        return 1f
    }

    fun getImageSpaceDelta(srcWS: Point2, dstWS: Point2): Point2 {
        return toImageSpace(dstWS).minus(toImageSpace(srcWS))
    }

    // Smoothstep falloff inside an ellipse around a fixed world area.
    fun getZoneWeight(pos: Point2): Float {
        // The ellipse is centred at (-1000, 650) with semi-axes 530 in x and 125 in z; the weight
        // is 25 at the centre and 0 on or outside the edge. Example: a point at (-1000, 650) gives
        // x=z=0, weight 1, result 1*1*(3-2)*25 = 25.
        val x = (pos.values[0] + 1000f) / 530f
        val z = (pos.values[1] - 650f) / 125f
        val weight = maxOf(1f - x * x - z * z, 0f)
        return weight * weight * (3f - weight * 2f) * 25f
    }

    /** Called every tick of a running, unpaused script, with the tick's delta in ms. */
    protected open fun onTick(delta: Long) {}

    override fun doTick(delta: Long) {
        val deltaMs = delta.toFloat()
        val deltaSec = deltaMs / 1000f
        // Script time is scaled by the debug time speed, so elapsedSeconds runs faster or slower
        // than wall time; the truncating toLong() drops fractional milliseconds each tick.
        elapsedTime += (deltaMs * DebugFlags.timeSpeed).toLong()
        // Ticking only happens while the actor is live and its spine skeleton is loaded with a
        // valid handle; any other state is treated as a fatal error and falls through to the
        // diagnostic logging and throw below.
        if (!actor.isDisposed && spineObject.isLoaded && spineObject.skeletonHandle != -1) {
            onBeforeUpdate()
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
                commandProcessor.update(deltaSec)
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
                    val projector = worldModel.camera
                    Point2(projector.toScreenX(point.values[0], point.values[1]), projector.toScreenY(0f, point.values[1]))
                }
                trace.points = points
                val colors = Array(tracePoints.size) { i ->
                    Color2(1f, 0.5f, 0f, sqrt(i.toFloat() / tracePoints.size))
                }
                trace.colors = colors
            }
            val current = spineObject.state.getCurrent(0)
            if (current != null) {
                // Each secondary track paired with the current track 0 entry is kept at the same
                // track time, so the two animations stay in step.
                for (pair in trackPairs) {
                    if (pair.first == current) {
                        pair.second.trackTime = pair.first.trackTime
                    }
                }
            }
            updateApproaches()
            onTick(delta)
            arenaActor.postTick()
            return
        }
        Log.putBoolean("actor.isDisposed", actor.isDisposed)
        Log.putBoolean("actor.isOnStage", actor.isOnStage())
        Log.putBoolean("obj.isLoaded", spineObject.isLoaded)
        Log.putBoolean("obj.isDisposed", spineObject.isDisposed)
        Log.putInt("obj.handle", spineObject.skeletonHandle)
        Log.putString("name", actor.name)
        Log.putString("script.id", id)
        throw IllegalStateException("actor is disposed or obj is NOT loaded")
    }

    open fun onInit() {
    }

    open fun onFrame(i: Int) {}

    open fun onDirectionChange(byActor: Boolean) {}

    private fun onActorDirectionChange(e: Any?) {
        setActorDirection(actor.direction)
        onDirectionChange(true)
    }

    fun setActorDirection(direction: Int) {
        arenaActor.direction = direction
    }

    override fun reset() {
        // A suspended script ignores reset, so its current command is not cancelled and it is not
        // restarted.
        if (isSuspended()) {
            return
        }
        super.reset()
        commandProcessor.getCurrent().cancel()
        startScript()
    }

    override fun sceneName(): String? = "$id (${(subject as? ArenaActor)?.name ?: "-"})"

    override fun doInit() {
        super.doInit()
        onInit()
        arenaActor.scenePlayer.play(AnimationPlayer.SceneEvent("appear", this, exclusive))
        if (isSuspended()) {
            startScript()
        }
    }

    override fun onStart() {
        super.onStart()
        firstAnimation?.let { tracker.playAnimation(0, AnimationParams(it, loop = true)) }
        secondAnimation?.let { tracker.playAnimation(1, AnimationParams(it, loop = true)) }
        arenaActor.gaitOverride = null
        commandFactory.setSpeed(1f)
        setActorDirection(actor.direction)
        actor.onDirectionChange.add(::onActorDirectionChange)
        runDoStart()
    }

    override fun onSubScriptFinish(subScript: Script) {
        super.onSubScriptFinish(subScript)
        if (!subScript.isCancelled && arenaActor.isIdle) {
            finish()
        } else if (isRunning && arenaActor.stage == null) {
            // An actor off the stage (gone into the house) gets no further tick: the scene's next steps run now.
            commandProcessor.update(0f)
        }
    }

    override fun doFinish() {
        super.doFinish()
        // Direction listener added in doStart is removed here so a finished script no longer
        // reacts to direction changes.
        arenaActor.onDirectionChange.remove(::onActorDirectionChange)
        approachList.clear()
        traceBatch?.clear()
        onExit()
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
        commandProcessor.getCurrent().cancel()
        commandProcessor.getCommandQueue().forEach {
            it.isCancelled = true
        }
        commandProcessor.getPendingCommands().forEach {
            it.isCancelled = true
        }
        subScript?.reset()
    }

    fun finishScript() {
        (subScript as? ScriptArenaActor)?.reset()
        commandProcessor.getCurrent().cancel()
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
            arenaActor.clearAllTracks()
        }
        commandProcessor.clearQueue()
        // A finished script starts nothing more: commands its last command added go too.
        commandProcessor.clearPending()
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
        val tunCandidates = arenaActor.getTransitionAnims(cur, next)
        val track = arenaActor.trackAt(0)
        // Any listener left from an earlier transition is removed first so its onFinish cannot
        // fire for this one.
        track?.removeListener()
        return if (normal && tunCandidates != null && spineObject.state.hasAnimation(tunCandidates[0])) {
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
        val tun = arenaActor.gaitOverride
        if (tun != null) {
            val wait = tun.transitionAnimation
            if (wait != null) {
                return arrayOf(wait)
            }
        }

        if (arenaActor.getMoveAnimationNames().contains(cur) && arenaActor.getMoveAnimationNames().contains(next)) {
            return arrayOf(arenaActor.buildAnimationName("turn"))
        }
        return null
    }

    override fun toString(): String {
        return "ScriptArenaActor, id=$id"
    }

    fun addCallback(callback: (ScriptArenaActor) -> Unit) {
        val command = CallbackCommand(callback)
        if (commandProcessor.isExecuting) {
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
        if (commandProcessor.isExecuting) {
            commandProcessor.addPending(cmd)
        } else {
            add(cmd)
        }
    }

    inner class ActivityCommand(type: String) : AnimationPlayer.SceneEvent(type, this@ScriptArenaActor, exclusive = true)

    override var actor: Actor
        get() = super.actor
        set(value) {
            val changed = !hasActor() || super.actor !== value
            super.actor = value
            nav = arenaActor.cameraTransform
            interactiveRequest?.let { arenaActor.isInteractive = it }
            if (changed) onAttach()
        }

    data class ApproachData(
        val actorName: String,
        var cachedActor: SpineActor? = null,
        val dist: Float,
        var approachCount: Int = 0,
        var isInside: Boolean = false
    )

    /** Queued after the commands of a script's start: when it runs, a looping script starts over and any other finishes. */
    private inner class FeedTask : Script() {
        var loop = false

        override fun onStart() {
            finish()
            if (!loop) {
                this@ScriptArenaActor.finish()
                return
            }
            beforeStart()
            // A loop whose start queues nothing ends instead of spinning.
            if (commandProcessor.getPendingCommands().isEmpty()) {
                this@ScriptArenaActor.finish()
                return
            }
            add(FeedTask().also { it.loop = true })
        }
    }

    /** Asks the script to end; it finishes at once. */
    open fun requestFinish() {
        finish()
    }

    /* The forms the tree's scenes queue their commands by. */

    fun addCommand(cmd: Command, onDone: ((Any?) -> Unit)? = null) = add(cmd, onDone)

    fun addCommand(script: Script, onDone: ((Any?) -> Unit)? = null) = add(script, onDone)

    /** Queues [cmd] as a step of this scene. */
    fun runScript(cmd: Command) = add(cmd)

    /** Runs [script] as a step of this scene. */
    fun runChild(script: Script) = add(script)

    /** Ends the scene once the commands queued before this have run. */
    fun endActivity() = add(EndAction())

    open fun playAnimation(name: String) = addPlay(name)

    fun playSceneAnimation(name: String) = addPlay(name)

    fun playNamedAnimation(name: String) = add(NamedAnimationCommand(name))

    fun getSoundArena(): ArenaSoundPlayer = stateMachine

    /** Starts playing the commands queued so far. */
    fun commit() = startScript()

    /** The arena's scene events. */
    fun activityEvents(): AnimationPlayer = actorState

    /** Calls [listener] with this scene when it finishes. */
    fun onFinish(listener: (Any) -> Unit) {
        onFinishSignal.add { listener(this) }
    }

    companion object {
        /** Queues [cmd] on [script]: the Java form of `script.add(cmd, onDone)` with its default. */
        @JvmStatic
        fun runCommand(script: ScriptArenaActor, cmd: Command, onDone: ((Any?) -> Unit)?, mask: Int, marker: Any?) =
            script.add(cmd, if (mask and 2 != 0) null else onDone)

        /** Queues [action] on [script]: the Java form of `script.add(action, onDone)` with its default. */
        @JvmStatic
        fun runAction(script: ScriptArenaActor, action: Script, onDone: ((Any?) -> Unit)?, mask: Int, marker: Any?) =
            script.add(action, if (mask and 2 != 0) null else onDone)
    }

    fun addAnimation(name: String) = addPlay(name)

    fun addAction(cmd: Command) = add(cmd)

    fun addChild(cmd: Command) = add(cmd)

    fun addChild(script: Script) = add(script)

    fun placeAtNode(node: Int) = spawn(node)

    fun setMoveDirection(direction: Int) = setActorDirection(direction)

    fun prepareActor() = prepare()

    /** Whether the scene may run now (its season, weather); a scene that does not say may always run. */
    open fun isAvailable(): Boolean = true

    /** The arena actor the script drives, under the name the human commands use. */
    val humanModel: ArenaActor
        get() = arenaActor

    /** Set by a scene that the landscape keeps running across its pauses. */
    var isPersistent = false

    /**
     * Takes the actor off the arena (it went into the house), as the script's next step: a script whose actor is off the
     * stage no longer ticks, and the steps after it that end at once (the scene's end) run in that same step.
     */
    fun removeHuman() {
        commandProcessor.insertCommands(0, listOf(CallbackCommand { arenaActor.parent?.removeChild(arenaActor) }))
    }

    fun getLandscapeContext(): id.LandscapeContext = worldModel.context

    fun addStep(script: Script) = add(script)

    fun getLandscape(): Landscape = worldModel

    /** The command factory, under the name the tree's scenes set its inertia by. */
    val transform: CommandFactory
        get() = commandFactory

    /** A scene that starts itself over each time its commands have run. */
    fun setAutoStart(value: Boolean) = setLoop(value)

    protected fun spawnAtNode(i: Int, dx: Float = 0f, dz: Float = 0f) = spawn(i, dx, dz)

    /** The activity the actor reports while the scene runs. */
    protected var sceneActivity: String? = null

    fun setActivityName(name: String) {
        sceneActivity = name
    }

    /** Ends the scene once the commands queued before this have run. */
    fun finishScene() = endActivity()

    /** The arena the scene's actor lives in, under the name prop actors are made in. */
    val sceneContext: BaseArena
        get() = arenaActor.arena

    /** The arena's scene events. */
    val animationEvents: AnimationPlayer
        get() = actorState

    /** Queues [cmd] and calls [listener] when it is done. */
    fun addCommandWithListener(cmd: Command, listener: (Any?) -> Unit) = add(cmd, listener)

    /** Ends the script: the scene's last step. */
    open fun complete() = finish()

    /** Puts [script] at the head of the queue, so that it runs next. */
    fun insertCommand(script: Script) = commandProcessor.insertCommands(0, listOf(ScriptCommand(script)))

    /** Called when the script is paused (false) or goes on (true). */
    protected open fun onPlayStateChanged(newState: Boolean) {}

    override fun setPlaybackState(paused: Boolean) = onPlayStateChanged(!paused)

    /** The sound player of the script's actor. */
    val soundHost: ArenaSoundPlayer get() = stateMachine
    /* The forms the tree's two-character scenes use. */

    /** Plays an idle clip as the next step. */
    fun playIdleAnimation(name: String) = addPlay(name)

    /** Joins this script to [interaction], which then drives its turns. */
    @JvmName("joinInteraction") fun setInteraction(interaction: DuelScripts?) {
        this.interaction = interaction
    }

    /** Called when the script starts, after [onStart]'s set-up. */
    open fun doStart() {}

    /** Runs [doStart] at the end of [onStart]; scenes that call it in their own order skip this. */
    protected open fun runDoStart() = doStart()

    /** Queues a walk (a script that moves the actor) as the next step. */
    fun addMoveCommand(script: Script) = add(script)

    @JvmName("putMask")
    fun setMask(value: Int) {
        mask = value
    }

    /** Queues [cmd] as a step of this scene. */
    fun addScript(cmd: Command) = add(cmd)

    /** Runs [script] as a step of this scene, after the steps already queued, then [onDone] with it. */
    fun runScript(script: Script, onDone: ((Any?) -> Unit)? = null) = add(script, onDone)
}
