package village.cattle

import animal.AnimalScript

abstract class CattleActivity(id: String) : AnimalScript(id) {

    /**
     * Throws on the cast if the actor is not a Cattle.
     */
    protected val cattle: Cattle
        get() = arenaActor as Cattle

    /** Called each frame with the frame time in milliseconds, after the commands have run. */
    protected open fun onUpdate(dt: Long) {}

    override fun onTick(delta: Long) {
        super.onTick(delta)
        onUpdate(delta)
    }
}
