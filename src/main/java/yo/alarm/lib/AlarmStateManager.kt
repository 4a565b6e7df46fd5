package yo.alarm.lib

/** Moves alarms through their states (set, snoozed, ringing, dismissed); events go to the host's tracker (category, action, label). */
object AlarmStateManager {
    @JvmField
    var isDebug = false

    @JvmField
    var eventTracker: ((String, String, String) -> Unit)? = null
}
