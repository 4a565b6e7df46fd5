package grandpa

import app.village.human.ScriptHuman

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
    }

    override fun doTick(delta: Long) {
        super.doTick(delta)
        onUpdate(delta)
    }

    override fun doFinish() {
        super.doFinish()
        updateSequence()
        onEnd()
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
}
