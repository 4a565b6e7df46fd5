// Stand-in for the alarm clock library's alarm store (its content provider's alarms table, which the
// tree does not hold). Alarms are kept in memory, one ContentValues row each, in insertion order.
// The library's alarm service rings an alarm at its time; here a caller rings it (ring), and the
// listeners in onRing are told. Snooze sets the time it rings again ("snoozeUntil", 10 minutes on);
// dismiss ends the ringing, and deletes an alarm set to be deleted after use.
package alarmstore

import android.content.ContentValues

object AlarmStore {
    val alarms = ArrayList<ContentValues>()

    /** Told of each alarm that rings. */
    val onRing = ArrayList<(ContentValues) -> Unit>()

    fun insert(values: ContentValues) {
        alarms.add(ContentValues(values))
    }

    fun ring(alarm: ContentValues) {
        for (listener in onRing.toList()) listener(alarm)
    }

    fun snooze(alarm: ContentValues) {
        alarm.put("snoozeUntil", System.currentTimeMillis() + 10 * 60_000L)
    }

    fun dismiss(alarm: ContentValues) {
        alarm.remove("snoozeUntil")
        if (alarm.getAsInteger("delete_after_use") == 1) alarms.remove(alarm)
    }
}
