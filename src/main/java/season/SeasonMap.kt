package season

import time.Clock

/**
 * The seasons of a place through the year: winter from December, spring from March, summer from
 * June, autumn from September; the other way round south of the equator.
 */
class SeasonMap(private val isSouthern: Boolean) {
    class Season(private val id: String, val firstMonth: Int) {
        fun id(): String = id

        override fun toString(): String = "$id from month $firstMonth"
    }

    private val seasons: List<Season> = listOf(
        Season("winter", 12), Season("spring", 3), Season("summer", 6), Season("autumn", 9)
    ).map { if (isSouthern) Season(southern(it.id()), it.firstMonth) else it }

    fun seasons(): List<Season> = seasons

    /** Index in [seasons] of the season [gmt] falls in. */
    fun indexOf(gmt: Long): Int {
        val month = Clock.getMonth(gmt)
        return seasons.indexOfFirst { month in monthsOf(it) }
    }

    /** The season after the one at [index]. */
    fun next(index: Int, gmt: Long): Season? = seasons.getOrNull((index + 1) % seasons.size)

    private fun monthsOf(s: Season): List<Int> = (0..2).map { (s.firstMonth - 1 + it) % 12 + 1 }

    private fun southern(id: String): String = when (id) {
        "winter" -> "summer"
        "summer" -> "winter"
        "spring" -> "autumn"
        else -> "spring"
    }

    /**
     * The moment [fraction] of the way through season [id] in the current year (GMT); null when
     * the map has no such season.
     */
    fun findTime(id: String, fraction: Float): Long? {
        val season = seasons.firstOrNull { it.id() == id } ?: return null
        val start = Clock.makeTime(Clock.getYear(Clock.now()), season.firstMonth, 1, 0, 0, 0)
        val endMonth = season.firstMonth + 3
        val end = Clock.makeTime(Clock.getYear(start) + (endMonth - 1) / 12, (endMonth - 1) % 12 + 1, 1, 0, 0, 0)
        return start + ((end - start) * fraction).toLong()
    }

    override fun toString(): String = "SeasonMap(southern=$isSouthern)"
}
