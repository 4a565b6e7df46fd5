package state

/** Switch for the phone screen's layout guide lines, a debugging aid; off unless set. */
object LayoutDebug {
    var enabled = false

    fun isEnabled(): Boolean = enabled
}
