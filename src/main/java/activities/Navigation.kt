package activities

/** Switch for in-app navigation between screens (deep links, notification taps); the host turns it on at start. */
object Navigation {
    @JvmField
    var isEnabled = false
}
