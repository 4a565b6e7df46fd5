package village

/**
 * Starts a script by name for the debug console: "group/name" plays the animation name on the
 * arena actor named group, a bare name plays it on grandpa.
 */
class ScriptLauncher(private val arena: VillageArena) {
    fun launch(group: String?, name: String): Boolean {
        val actor = arena.findActor(group ?: "grandpa") ?: return false
        if (!actor.spine.state.hasAnimation(name)) return false
        actor.playAnimation(0, name)
        return true
    }
}
