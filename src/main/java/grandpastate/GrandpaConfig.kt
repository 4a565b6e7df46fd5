package grandpastate

/**
 * Fixed animation names of grandpa's skeleton.
 */
object GrandpaConfig {
    /** Leaving the house: happy mood, sad mood, and plain. */
    private val homeOutAnimations = listOf("home_out/homeout_happy", "home_out/homeout_sad", "home_out/home_out")

    fun getHomeOutAnimations(): List<String> = homeOutAnimations
}
