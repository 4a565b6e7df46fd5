package alarm

import alarmstore.AlarmStore

/** The alarms of the alarm store, by their place in it. */
class AlarmRegistry private constructor() {
    class Item(val isEnabled: Boolean)

    val values: Map<Int, Item>
        get() = AlarmStore.alarms.withIndex().associate { (index, row) -> index to Item(row.getAsInteger("enabled") == 1) }

    companion object {
        @JvmStatic
        val instance = AlarmRegistry()
    }
}
