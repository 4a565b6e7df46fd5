package app.system

/** How the program sends the user to buy the full version. */
object RadarViewModel {
    /** The store's product page instead of the in-app subscription screen. */
    @JvmField
    var useUnlimitedStorePage = false
}
