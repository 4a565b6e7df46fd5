package update

/** Switch for the Play in-app update flow; the host leaves it off in this build. */
object InAppUpdate {
    @JvmField
    var isEnabled = false
}
