package app.grandma

import landscape.spine.SpineActor
import app.arena.DuelScripts
import app.arena.DuelScripts.StartMode
import navigation.NavMesh
import village.VillageArena
import village.VillageLandscape
import levels.VillageLevelRegistry
import app.arena.ScriptArenaActor

abstract class VillageActorBase(
    actorA: SpineActor,
    actorB: SpineActor,
    startNow: StartMode = StartMode.BOTH
) : DuelScripts(actorA, actorB, startNow) {

    /**
     * Throws if actorA's landscape is not a VillageLandscape.
     */
    val landscape = actorA.landscapeView.landscape as VillageLandscape

    /**
     * Step counter. Starts at -1 and may not exceed 1000.
     */
    protected var counter: Int
        get() = counterValue
        @JvmName("putCounter") protected set(value) = setCounter(value)
    private var counterValue = -1

    /** Half of [counter]. */
    protected val halfCounter: Int get() = counter / 2

    val sceneState: VillageLevelRegistry get() = scene.getActorFactory()
    val soundPlayer: NavMesh       get() = scene.getActorSettings()

    val scene: VillageArena get() = landscape.arena2

    protected fun setCounter(j: Int) {
        counterValue = j
        // Fails fast at counter values above 1000 so a stuck loop surfaces as an error.
        check(counter <= 1000) { "counter=$counter" }
        // The step hook fires for even values only, including 0, so it runs once per halfCounter
        // value.
        if (j % 2 == 0) onCounterStep()
    }

    /** Override to run logic whenever the counter is set to an even value. */
    protected open fun onCounterStep() {}

    /* The forms the tree's two-character scenes take their turns by. */

    override fun thinkingA(me: ScriptArenaActor) = onThinkingA(me)

    override fun thinkingB(me: ScriptArenaActor) = onThinkingB(me)

    /** Actor A's turn. */
    open fun onThinkingA(ar: ScriptArenaActor) {}

    /** Actor B's turn. */
    open fun onThinkingB(ar: ScriptArenaActor) {}

    private val pair = listOf(actorA, actorB)

    /** Both actors take part from here until each side's end releases it ([SpineActor.release]) or the scene ends. */
    override fun activate() {
        pair.forEach { if (!it.isLocked.value) it.lock {} }
    }

    override fun deactivate() {
        pair.forEach { if (it.isLocked.value) it.release() }
    }

    /** Whether the scene's landscape is still shown (not disposed). */
    val isLandscape: Boolean
        get() = !landscape.isDisposed
}
