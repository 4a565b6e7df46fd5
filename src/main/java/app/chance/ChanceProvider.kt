package app.chance

import java.util.TreeMap

/** Chance values over time (ms): each entry holds from its time until the next one. */
class ChanceProvider {

    /** A chance [value] in force from [time] on. */
    class Entry(val time: Long, val value: Any)

    private val entries = TreeMap<Long, Entry>()

    fun add(time: Long, value: Float) {
        entries[time] = Entry(time, value)
    }

    /** The entry in force at [time]; before any entry, one with a NaN value. */
    fun getEntry(time: Long): Entry = entries.floorEntry(time)?.value ?: Entry(time, Float.NaN)
}
