// Stand-in for the alarm clock library's alarm store (its content provider's alarms table, which the
// tree does not hold). Alarms are kept in memory, one ContentValues row each, in insertion order.
package alarmstore

import android.content.ContentValues

object AlarmStore {
    val alarms = ArrayList<ContentValues>()

    fun insert(values: ContentValues) {
        alarms.add(ContentValues(values))
    }
}
