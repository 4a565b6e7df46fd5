package grandpa

import landscape.spine.SpineActor
import actor.command.StopWalkCommand
import app.command.Command
import app.village.grandma.GrandmaActor
import app.village.human.ScriptHuman
import grandpastate.GrandpaState
import debug.DebugFlags

abstract class GrandpaScene2(id: String) : ScriptHuman(id) {

    init {
        // Scenes built on this class move grandpa with no inertia.
        commandFactory.inertiaMode = SpineActor.InertiaMode.NO_INERTIA
    }

    override fun getBlendTime(cur: String, next: String): Float {
        if (next == "umbrella/end_left") {
            return 0.0f
        }
        return super.getBlendTime(cur, next)
    }

    override fun isNonRotationAnim(baseAnim: String): Boolean {
        if (baseAnim.startsWith("home")) {
            return false
        }
        return super.isNonRotationAnim(baseAnim)
    }

    fun getGrandpaPos(): GrandmaActor {
        return (arena.grandma)
    }

    fun getGrandpa(): Grandpa {
        // Throws if the scene actor is not a Grandpa.
        return (actor as Grandpa)
    }

    protected fun getGrandpaState(): GrandpaState {
        return getGrandpa().getState3()
    }

    inner class StretchAction : Command() {

        override val name: String
            get() = "stretch"

        override fun start() {
            val actor = getSpineActor()
            actor.isVisible = true
            // The animation is not looped, so the action ends with the stretch track, and finish
            // then puts grandpa back in his standing pose.
            tracker.playNamed(0, "stretch", false)
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }

        override fun finish() {
            super.finish()
            getGrandpa().setStand()
        }

    }


    protected fun playUmbrellaAnim() {
        addPlay("umbrella/start_left")
    }

    override fun onInit() {
        super.onInit()
        arenaActor.loadAsync { }
        getGrandpaPos().loadAsync { }
    }

    override fun onDispose() {
        super.onDispose()
    }

    companion object {
        private val headParts = arrayOf(
            "head_3_2", "head_face", "head_face_back", "head_profil", "man_0006_ear", "man_0006_face", "man_0007_hare", "man_0008_head_shadow", "man_0009_head_back"
        )
    }

    /* The forms the tree's grandpa scenes call their world by. */

    /** Sets the scene's commands up as it starts; a scene that queues none ends at once. */
    protected open fun buildTasks() {}

    private var tasksBuilt = false

    override fun beforeStart() {
        super.beforeStart()
        tasksBuilt = true
        buildTasks()
    }

    /** A started scene queues its tasks (a restart queues them again through [beforeStart]). */
    override fun onSetup() {
        super.onSetup()
        if (!tasksBuilt) beforeStart()
    }

    /** Queues [command] after the scene's other commands. */
    protected fun addTask(command: Command) = add(command)

    /** Ends the scene once its queued commands have run. */
    protected fun exitScene() = add(app.arena.EndAction())

    /** The scene takes grandpa where he stands: shown, his walk stopped. */
    protected fun attachHuman() {
        arenaActor.isVisible = true
        arenaActor.stopMotion()
    }

    /** Grandpa's state (his mood decides whether he stretches first). */
    protected val settings: GrandpaState
        get() = getGrandpaState()

    protected val isDebug: Boolean
        get() = DebugFlags.isDebug

    /** The arena's walk graph. */
    protected val navigator: navigation.NavMesh
        get() = locations

    /** The actor the scene moves. */
    protected val character: rs.lib.mp.gl.actor.Actor
        get() = arenaActor

    /** Grandpa standing idle in his current pose, looped until the scene moves on. */
    protected fun createIdleCommand(): Command = createPlayCommand(human.getIdleAnimation(), true, true)

    protected val navigation.NavMesh.Node.point: geometry.Point2
        get() = position

    protected val geometry.Point2.data: FloatArray
        get() = values

    /** The actor's world position (a copy). */
    protected val rs.lib.mp.gl.actor.Actor.position: geometry.Vector3
        get() = getWorldPosition()

    protected val Command.actor: app.arena.ArenaActor
        get() = script.arenaActor

    protected fun app.arena.ScriptArenaActor.getSpeedScale(): Float = speedScale

    /** Finishes the command, after [onComplete], once its actor's track [track] has played out. */
    protected fun Command.schedule(track: Int, dt: Float, onComplete: () -> Unit) {
        val entry = getSpineActor().trackAt(track)
        if (entry == null || entry.isComplete) {
            onComplete()
            finish()
        }
    }

    /** Stores the current time under [key] in the landscape's info (a snowman's build time). */
    protected fun time.WeatherState.setGmtTimestamp(key: String) = worldModel.requireInfo().setGmtTimestamp(key)

    @get:JvmName("grandpaStateValue")
    protected val grandpaState: GrandpaState
        get() = getGrandpaState()

    /** Grandpa's mood (tired while it rains). */
    protected val mood: Grandpa.TiredState
        get() = getGrandpa().state3

    @get:JvmName("grandpaValue")
    protected val grandpa: Grandpa
        get() = getGrandpa()

    /** Whether the scene suits the world now; the shaman's dance needs fixtures and no winter. */
    open fun isEnabled(): Boolean = true

    /** Grandpa leaves what he was doing and walks off (the scene takes him where he stands). */
    protected fun stepAside() = attachHuman()

    protected val soundPlayer: app.arena.ArenaSoundPlayer
        get() = getSoundArena()

    protected val eventBus: app.arena.AnimationPlayer
        get() = animationEvents

    protected val rng: kotlin.random.Random
        get() = idGenerator

    /** Called each tick, for scenes whose animation speed follows the weather. */
    protected open fun updateSpeed(dt: Long) {}

    override fun onTick(delta: Long) {
        super.onTick(delta)
        updateSpeed(delta)
    }

    /** The home-out clip and door clip of the spawn target [index]. */
    open fun spawnTarget(index: Int): Pair<String, String> = super.getSpawnTarget(index)

    override fun getSpawnTarget(slot: Int): Pair<String, String> = spawnTarget(slot)
    /* The forms the tree's mowing scene calls its world by. */

    /** Whether the scene fits the season and the time of day now. */
    open fun isSeasonal(): Boolean = true

    /** Daylight: the sun above the horizon. */
    inner class Daylight {
        fun isActive(): Boolean = worldModel.context.getPositions().sun.elevation > 0.0
    }

    /** Whether it is day (a yard chore waits for daylight). */
    protected val turnVariant: Daylight
        get() = Daylight()

    protected val elapsedSec: Float
        get() = elapsedSeconds

    @JvmName("humanOf")
    protected fun getHuman(): app.village.human.VillageHuman = human

    @JvmName("navigatorOf")
    protected fun getNavigator(): navigation.NavMesh = navigator

    protected val spine: rs.lib.mp.spine.SpineObject
        get() = arenaActor.spine

    /** Grandpa starts his walk on his leading leg again. */
    protected fun resetLegs() = arenaActor.resetLeadingLeg()

    protected fun createStopWalkCommand(): Command = StopWalkCommand()

    /** The actor's ground position (x, depth). */
    protected fun getPosition(): geometry.Point2 = geometry.Point2(arenaActor.worldX, arenaActor.worldZ)

    @JvmName("actorOf")
    protected fun getActor(): app.arena.ArenaActor = arenaActor

    @JvmName("actorDirectionOf")
    protected fun getActorDirection(): Int = actorDirection
    /** Grandma, grandpa's partner in the two-character scenes. */
    val grandpaPos: GrandmaActor
        @JvmName("grandpaPosValue") get() = getGrandpaPos()

    /* The forms the tree's fishing scenes call their world by. */

    /** The arena's scene events: grandpa's activities ("fishing", "fishing_sleep") are posted and heard there. */
    @JvmName("actorStateOf")
    protected fun getActorState(): app.arena.AnimationPlayer = actorState

    /** The season's id ("winter", "summer"...). */
    @JvmName("contextNameOf")
    protected fun getContextName(): String = contextName

    @JvmName("elapsedSecondsOf")
    fun getElapsedSeconds(): Float = elapsedSeconds

    /** Queues [name] played once, as the move from the current clip to it. */
    protected fun playTransition(name: String) = addPlay(name)

    /** Queues [block] to run once the commands queued before it have run. */
    fun addAction(block: () -> Unit) = addCallback { block() }

    /** Queues the walk [go]. */
    protected fun addGoCommand(go: script.Script) = add(go)

    /** Puts grandpa at the walk graph's node [node]. */
    protected fun placeAt(node: Int) = spawn(node)

    @JvmName("spineObjectOf")
    fun getSpineObject(): rs.lib.mp.spine.SpineObject = spineObject

    @JvmName("landscapeViewOf")
    fun getLandscapeView(): app.landscape2.LandscapeView = landscapeView

    fun getMainActor(): app.arena.ArenaActor = arenaActor

    fun getOwnerActor(): app.arena.ArenaActor = arenaActor

    fun getAnimationActor(): app.arena.ArenaActor = arenaActor

    @JvmName("stateMachineOf")
    fun getStateMachine(): app.arena.ArenaSoundPlayer = stateMachine

    @JvmName("actorModelOf")
    fun getActorModel(): app.arena.BaseArena = actorModel

    /** Hears the arena's scene events while the scene runs. */
    protected open fun registerEvents() {}

    protected open fun unregisterEvents() {}

    /** Sets grandpa and the scene's first commands up as it starts. */
    protected open fun initScene() {}

    override fun onStart() {
        super.onStart()
        registerEvents()
        initScene()
    }

    override fun doFinish() {
        unregisterEvents()
        super.doFinish()
    }

    /* The forms the tree's swimming scene calls its world by. */

    @JvmName("trackerOf")
    fun getTracker(): app.arena.SpineAnimationPlayer = tracker

    /** What moves grandpa (his velocity and inertia). */
    fun getMotion(): app.command.CommandFactory = commandFactory

    fun getRandom(): kotlin.random.Random = rng

    /** The actor the scene shows. */
    fun getView(): app.arena.ArenaActor = arenaActor

    /** The scene's command queue. */
    fun getQueue(): app.command.CommandProcessor = commandProcessor

    /** Queues [command] with the scene's commands. */
    fun addCommandNow(command: Command) = add(command)

    fun addCommandNow(script: script.Script) = add(script)

    /** Grandpa back in his plain state (no tracks, no motion). */
    protected fun resetPose() = resetActor()

    /** Grandpa's mood: tired, he stretches first. */
    protected val playerState: Grandpa.TiredState
        get() = getGrandpa().state3

    /** The speed scripts play their clips at. */
    fun getAnimSpeed(): Float = speedScale

    /* The forms the tree's winter fishing calls its world by. */

    @JvmName("worldContextOf")
    protected fun getWorldContext(): weather.WorldContext = worldContext

    @JvmName("arenaOf")
    protected fun getArena(): app.arena.BaseArena = arena

    @JvmName("villageHumanOf")
    protected fun getVillageHuman(): app.village.human.VillageHuman = human

    /** Puts grandpa on the walk graph's node [node] directly, with no walk. */
    protected fun moveTo(node: Int) = spawn(node)

    /** Grandpa stops in his pose before the scene's moves. */
    protected fun addPoseCommand() = add(createStopWalkCommand())

    /** The scene's pause before it ends: a second. */
    protected fun createWaitCommand(): Command = app.command.DelayAction(1000L)

    @JvmName("soundPlayerOf")
    protected fun getSoundPlayer(): app.arena.ArenaSoundPlayer = getSoundArena()

    /** Runs [onComplete] and finishes the command once its actor's track [track] has played out. */
    protected fun Command.runAfter(track: Int, dt: Float, onComplete: () -> Unit) = schedule(track, dt, onComplete)
}
