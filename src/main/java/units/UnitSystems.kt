package units

import rs.core.event.EventSignal

/** The unit systems the program offers, by id, and the one selected. */
object UnitSystems {
    private val metric = mapOf(
        "temperature" to "c", "wind_speed" to "mps", "pressure" to "hPa",
        "distance" to "km", "rain_rate" to "mm", "snow_level" to "cm"
    )
    private val systems: Map<String, UnitSystem> = listOf(
        UnitSystem("metric", metric),
        UnitSystem("us", mapOf(
            "temperature" to "f", "wind_speed" to "mph", "pressure" to "inHg",
            "distance" to "mile", "rain_rate" to "in", "snow_level" to "in"
        )),
        UnitSystem("uk", metric + mapOf("wind_speed" to "mph", "distance" to "mile")),
        UnitSystem("russia", metric + mapOf("pressure" to "mmHg")),
        UnitSystem("custom", metric)
    ).associateBy { it.getId() }

    private var selected: UnitSystem = checkNotNull(systems["metric"])

    /** Dispatched with the unit system when the selection or the selected system's units change. */
    val onChange = EventSignal()

    fun getDefaultId(): String = "metric"

    fun findById(id: String): UnitSystem? = systems[id]

    fun getSelected(): UnitSystem = selected

    /** Selects the system with this id; null selects the default. */
    fun select(id: String?) {
        val system = checkNotNull(findById(id ?: getDefaultId())) { "Unit system not found, id=$id" }
        if (system === selected) return
        selected = system
        onChange.dispatch(system)
    }
}
