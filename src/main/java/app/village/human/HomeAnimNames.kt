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
}
