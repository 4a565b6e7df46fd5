package app.village.human

/**
 * Holds the out and in animation names; the constructor order is out first.
 */
class HomeAnimNames(
    private val homeOut: String,
    private val homeIn: String,
) {
    fun getHomeIn() = homeIn
    fun getHomeOut() = homeOut

    /** A walk that goes out and in by these clips. */
    fun toWalk(): actor.command.ScriptedWalk = object : actor.command.ScriptedWalk() {
        override fun getHomeIn(): String = homeIn
        override fun getHomeOut(): String = homeOut
    }

    /** The clips by the names the mushroom walk gives them (out first). */
    constructor(homeOutAnim: String, homeInAnim: String, vararg none: Unit) : this(homeOut = homeOutAnim, homeIn = homeInAnim)
}
