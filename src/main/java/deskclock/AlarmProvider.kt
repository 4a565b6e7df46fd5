package deskclock

/** The content provider of the alarm clock's alarms: its authority, which differs by build. */
object AlarmProvider {
    @JvmStatic
    var authority: String = ""
}
