package app.world

/** A location's forecast intervals, by start time. */
class ForecastTimeline {
    private val list = ArrayList<ForecastInterval>()

    fun intervals(): List<ForecastInterval> = list

    /** The forecast has arrived (it has intervals). */
    fun isLoaded(): Boolean = list.isNotEmpty()

    /** The interval holding [gmt]: the last one starting at or before it, -1 outside the forecast. */
    fun indexOf(gmt: Long): Int {
        if (list.isEmpty() || gmt < list[0].gmt()) return -1
        val i = list.indexOfLast { it.gmt() <= gmt }
        // The last interval ends where a day after its start would.
        if (i == list.size - 1 && gmt >= list[i].gmt() + time.Clock.DAY) return -1
        return i
    }

    /** [gmt] falls inside the forecast. */
    fun contains(gmt: Long): Boolean = indexOf(gmt) != -1

    /** The interval holding [gmt], or null outside the forecast. */
    fun findInterval(gmt: Long): ForecastInterval? = indexOf(gmt).let { if (it == -1) null else list[it] }

    /** Replaces the intervals. */
    fun set(intervals: List<ForecastInterval>) {
        list.clear()
        list.addAll(intervals)
    }
}
