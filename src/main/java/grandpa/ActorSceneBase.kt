package grandpa

import app.village.human.ScriptHuman
import debug.DebugFlags

/**
 * A scene played by one village human: it queues its commands when it starts and is stepped every tick until they end.
 */
abstract class ActorSceneBase(id: String) : ScriptHuman(id) {

    /** Called when the scene starts, before [onEnter]: sets up the actor. */
    open fun initialize() {}

    /** Called when the scene finishes, before [onEnd]. */
    open fun updateSequence() {}

    /** Called when the scene starts; by default queues the scene's commands with [buildSequence]. */
    override fun onEnter() {
        buildSequence()
    }

    /** Queues the commands the scene plays. */
    open fun buildSequence() {}

    /** Called every tick with the tick time in milliseconds. */
    open fun onUpdate(dt: Long) {}

    /** Called once when the scene finishes. */
    open fun onEnd() {}

    /** Moves the actor along its facing by the current animation's speed over [dt] seconds. */
    fun applySpeed(dt: Float) {
        arenaActor.worldX += arenaActor.getCurrentAnimationSpeed() * dt * arenaActor.directionSign
    }

    override fun onStart() {
        super.onStart()
        if (!canStart()) {
            add(app.arena.EndAction())
            return
        }
        initialize()
        onEnter()
        doStart()
        chooseTimeline()
    }

    /** Queues the scene's opening commands, once it has started. */
    open fun chooseTimeline() {}

    override fun doTick(delta: Long) {
        super.doTick(delta)
        onUpdate(delta)
    }

    override fun doFinish() {
        super.doFinish()
        updateSequence()
        onEnd()
        onFinish()
    }

    /** Whether the scene may play now (its weather, season, place); one that may not ends at once. */
    open fun canStart(): Boolean = true

    /** Called after [onEnter] when the scene starts, to queue its first commands. */
    override fun doStart() {}

    override fun runDoStart() {}

    /** The walk clip that follows [walkAnim]; null for the default. */
    open fun getNextWalkAnim(walkAnim: String, controlled: Boolean): String? = null

    /** Whether [baseAnim] may become the actor's base pose. */
    open fun canUseBaseAnim(baseAnim: String): Boolean = true

    /** The scene's weight when grandpa's wander picks among scenes (it reads [scale]); 1 by default. */
    open fun getScale6(): Float = 1f

    override val scale: Float
        get() = getScale6()

    /** The actor's scale in this scene. */
    open fun getActorScale(): Float = getBaseScale()

    fun getBaseScale(): Float = scale

    /** Grandpa, the scene's actor. */
    val grandpa: Grandpa
        get() = arenaActor as Grandpa

    val mainActor: landscape.spine.SpineActor
        get() = arenaActor

    /** The arena's walk graph. */
    fun pathNodes(): navigation.NavMesh = locations

    /** The sky over the scene (the sun's elevation). */
    protected fun rs.lib.mp.pixi.GlRenderStage.astronomy(): weather.WorldContext = worldContext

    /** The actor's facing. */
    var direction: Int
        get() = arenaActor.direction
        set(value) {
            arenaActor.direction = value
        }

    /** Grandma, who rides along in grandpa's two-person scenes. */
    val grandpaPos: app.village.grandma.GrandmaActor
        get() = arena.grandma

    /** Called when the scene is paused (false) or resumed (true). */
    open fun onPlayChanged(b: Boolean) {}

    override fun onPausedChanged(paused: Boolean) {
        super.onPausedChanged(paused)
        onPlayChanged(!paused)
    }

    @JvmName("isRunningNow")
    fun isRunning(): Boolean = isRunning

    /* The forms the tree's later scenes (football, ski, sled pull, workout) are written in. */

    fun setActivity(name: String) = setActivityName(name)

    /** Whether [baseAnim] may become the actor's base pose. */
    open fun acceptsBaseAnimation(baseAnim: String): Boolean = canUseBaseAnim(baseAnim)

    /** Where the scene takes grandpa before it plays; null: where he stands. */
    open fun placement(): landscape.Placement? = null

    override val target: app.arena.ArenaTarget?
        get() = placement()

    fun soundPlayer(): app.arena.ArenaSoundPlayer = getSoundArena()

    /** Called on a tick when the scene's queued commands have all run; a scene queues its next ones here. */
    open fun onQueueEmpty() {}

    fun runAnimation(name: String) = addPlay(name)

    fun append(command: app.command.Command) = add(command)

    fun enqueue(command: app.command.Command) = add(command)

    /** Ends the scene once the commands queued before this have run. */
    override fun complete() = add(app.arena.EndAction())

    override fun onTick(delta: Long) {
        super.onTick(delta)
        val processor = commandProcessor
        if (isRunning && processor.isQueueEmpty() && processor.getPendingCommands().isEmpty() &&
            (processor.getCurrent().isFinished() || processor.getCurrent().name == "empty")
        ) {
            onQueueEmpty()
        }
    }

    fun actor(): app.arena.ArenaActor = arenaActor

    fun spineActor(): app.arena.ArenaActor = arenaActor

    fun playSingleAnimation(name: String) = addPlay(name)

    protected val grandpaState: grandpastate.GrandpaState
        get() = grandpa.getState3()

    protected val navigator: navigation.NavMesh
        get() = locations

    /** The turn clip played before [walkAnim]; "" for none. */
    open fun getRotationAnim(walkAnim: String, reverse: Boolean): String = super.findRotationAnim(walkAnim, reverse) ?: ""

    override fun findRotationAnim(walkAnim: String, swapAnimations: Boolean): String? =
        getRotationAnim(walkAnim, swapAnimations).ifEmpty { null }

    fun grandpa(): Grandpa = grandpa

    fun grandma(): app.village.grandma.GrandmaActor = arena.grandma

    /** The weather and sky over the scene. */
    fun environment(): weather.WorldContext = worldContext

    fun season(): String? = season

    /** The arena the scene plays in. */
    fun landscape(): village.VillageArena = arena

    private var takenPose: String? = null

    /** Takes grandpa for the scene: shown, his pose kept to give back. */
    fun takeMan() {
        arenaActor.isVisible = true
        takenPose = arenaActor.poseAnimation
    }

    /** Gives grandpa back: empty-handed, in the pose he had. */
    fun releaseMan() {
        grandpa.setItem(null)
        takenPose?.let { arenaActor.poseAnimation = it }
    }

    /** Called once when the scene finishes, after [onEnd]. */
    open fun onFinish() {}

    /** Runs [block] once the commands queued before it have run. */
    fun doAfterQueue(block: () -> Unit) = addCallback { block() }

    /* The forms the tree's ski script is written in. */

    /** The man the scene moves: grandpa. */
    fun man(): app.arena.ArenaActor = arenaActor

    private val manBody by lazy { ManBody(arenaActor) }

    /** His body on the ground, which the ski's push moves. */
    fun body(): ManBody = manBody

    /** The direction he moves in: his facing. */
    fun moveDirection(): Int = arenaActor.direction

    fun random(): kotlin.random.Random = idGenerator

    /** How far he sways off his heading on a stride (-1..1); none by default. */
    open fun swayFactor(): Float = 0f

    /** Waits [ms] milliseconds before the commands queued after it. */
    fun waitFor(ms: Long) = addDelay(ms)

    fun isDebug(): Boolean = DebugFlags.isDebug

    /** The arena's scene events ("appear", "disappear", "beware_road"...). */
    fun events(): app.arena.AnimationPlayer = arenaActor.scenePlayer
    /* The forms the tree's duck swimming scene calls its world by. */

    /** The home-out clip and door clip of the spawn target [index]. */
    open fun getExitDoorAnimation(index: Int): Pair<String, String> = super.getSpawnTarget(index)

    override fun getSpawnTarget(slot: Int): Pair<String, String> = getExitDoorAnimation(slot)

    /** The mix time from [cur] to [next]. */
    open fun getMixDuration(cur: String, next: String): Float = super.getBlendTime(cur, next)

    override fun getBlendTime(cur: String, next: String): Float = getMixDuration(cur, next)

    /** The scene itself, as it is started and cancelled. */
    fun stage(): ActorSceneBase = this

    /** The speed the scene moves grandpa at. */
    open fun getSpeed(): Float = defaultSpeed

    fun defaultSpeed(): Float = defaultSpeed

    fun seed(): kotlin.random.Random = idGenerator

    fun randomizer(): kotlin.random.Random = idGenerator

    /** What moves grandpa (his velocity and inertia). */
    fun motion(): app.command.CommandFactory = commandFactory

    /** The walk graph, whose nodes mark the scene's places. */
    fun markers(): navigation.NavMesh = locations

    fun actorView(): app.arena.ArenaActor = arenaActor

    /** The arena (its sounds). */
    fun context(): app.arena.BaseArena = actorModel

    fun animator(): app.arena.SpineAnimationPlayer = tracker

    fun currentDirection(): Int = actorDirection

    fun applyDirection(direction: Int) = setActorDirection(direction)

    fun landscapeContext(): id.LandscapeContext = worldModel.context

    fun spine(): rs.lib.mp.spine.SpineObject = arenaActor.spine

    @JvmName("actorOf")
    fun getActor(): app.arena.ArenaActor = arenaActor
}
