package yo.alarm.lib

/** The service that rings alarms; isDebug writes its steps to the log. */
object AlarmService {
    @JvmField
    var isDebug = false
}
