package village.cattle

import animal.AnimalScript

abstract class CattleActivity(id: String) : AnimalScript(id) {

    /**
     * Throws on the cast if the actor is not a Cattle.
     */
    protected val cattle: Cattle
        get() = arenaActor as Cattle
}
