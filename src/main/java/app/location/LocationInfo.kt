package app.location

import geo.GeoLocation
import kotlinx.serialization.json.JsonObject
import rs.core.event.EventSignal
import rs.core.json.JsonHelper

/**
 * A place the program knows: its server data, the city a district belongs to, and the changes not
 * yet announced. [apply] announces them on [onChange] and marks the info for saving.
 */
class LocationInfo(private val data: LocationInfoData) {
    private var city: LocationInfo? = null
    private var update: LocationInfoUpdate? = null

    /** A digest received for the place before its city was known; it moves to the city. */
    var pendingDigest: String? = null

    /** Dispatched with the [LocationInfoUpdate] when changes are applied. */
    val onChange = EventSignal()

    val id: String
        get() = data.id()

    var name: String?
        get() = nameOverride ?: JsonHelper.getString(data.node, "name")
        /** Shows [value] as the place's name (setName); null goes back to the server's. */
        @JvmName("assignName")
        set(value) {
            if (value == null) resetName() else setName(value)
        }

    /** A name shown instead of the server's (store shots use the locale's city name); null for none. */
    private var nameOverride: String? = null

    /** Shows [value] as the place's name; announced by apply(). */
    fun setName(value: String) {
        nameOverride = value
        update().all = true
    }

    /** Back to the server's name; announced by apply(). */
    fun resetName() {
        nameOverride = null
        update().all = true
    }

    fun data(): LocationInfoData = data

    /** The landscape chosen for the place ("#random" included), null when none is; the landscape manager keeps it. */
    var landscapeId: String?
        get() = yo.lib.mp.model.YoModel.landscapeManager.findBoundLandscapeId(id)
        set(value) {
            if (value != null) yo.lib.mp.model.YoModel.landscapeManager.selectLandscape(id, value)
        }

    /** True for a place south of the equator (its "lat" below 0). */
    val isSouthernHemisphere: Boolean
        get() = JsonHelper.getFloatOrDefault(data.node, "lat", 0f) < 0f

    fun getCity(): LocationInfo? = city

    fun setCity(city: LocationInfo?) {
        this.city = city
    }

    /** The changes being collected; created on first use. */
    fun update(): LocationInfoUpdate {
        return update ?: LocationInfoUpdate(id).also { update = it }
    }

    /** Announces the collected changes, if any, and marks the info to be saved by the cache. */
    fun apply() {
        val u = update ?: return
        update = null
        LocationInfoCache.markChanged(this)
        onChange.dispatch(u)
    }

    fun toJson(): JsonObject = data.node

    /** The place's country code (lower case, "ru"), as the location server gives it in "country". */
    val countryCode: String?
        get() = JsonHelper.getString(data.node, "country")

    /** The place's region id ("region" of the server data). */
    val regionId: String?
        get() = JsonHelper.getString(data.node, "region")

    /** The location server marks places that have a radar of their own ("radar"). */
    fun hasRadar(): Boolean = JsonHelper.getBoolean(data.node, "radar", false)

    fun isRadarSupported(): Boolean = hasRadar()

    val isRussia: Boolean
        get() = countryCode == "ru"

    /** A country where the Russian ad networks serve ads (Russia, Belarus). */
    val isSupported: Boolean
        get() = countryCode == "ru" || countryCode == "by"

    /**
     * True where New Year rather than Christmas is the main winter holiday (the former Soviet
     * countries), so the seasonal countdown runs to December 31.
     */
    fun prefersNewYear(): Boolean = countryCode in NEW_YEAR_COUNTRIES

    /** The line under the place's name (region, country), as the server gives it in "summary". */
    val summary: String?
        get() = JsonHelper.getString(data.node, "summary")

    /** The weather station of the place (the server's "station" node), null when it has none. */
    val weatherStation: JsonObject?
        get() = JsonHelper.getObjectAtPath(data.node, "station")

    /** Where the place's name comes from (the server's "provider" node). */
    val provider: LocationNameProvider
        get() = LocationNameProvider(JsonHelper.getObjectAtPath(data.node, "provider"))

    /** The place's coordinates ("lat", "lon" of the server data); NaN when not given. */
    fun getEarthPosition(): GeoLocation {
        val result = GeoLocation()
        result.latitude = JsonHelper.getFloatOrDefault(data.node, "lat", Float.NaN).toDouble()
        result.longitude = JsonHelper.getFloatOrDefault(data.node, "lon", Float.NaN).toDouble()
        return result
    }

    /** The place's offset from GMT, hours ("tz" of the server data: hours, or a zone name, at its offset now; 0 when not given). */
    fun offset(): Float = JsonHelper.getString(data.node, "tz")?.let {
        it.toFloatOrNull() ?: (java.util.TimeZone.getTimeZone(it).getOffset(time.Clock.now()) / 3_600_000f)
    } ?: 0f

    /** The place's seasons through the year. */
    fun seasonMap(): season.SeasonMap? = season.SeasonMap(isSouthernHemisphere)

    /**
     * Whether the server's data has the day [date] (a local day start); the server lists the
     * covered days in "days" as "yyyy-MM-dd".
     */
    fun hasDataFor(date: Long): Boolean {
        val days = JsonHelper.getArray(data.node, "days") ?: return false
        val key = time.Clock.format(date).substring(0, 10)
        return days.any { (it as? kotlinx.serialization.json.JsonPrimitive)?.content == key }
    }

    /** Whether the data of [date] reaches [hour] hours into that day. */
    fun isAvailable(date: Long, hour: Int): Boolean =
        hasDataFor(time.Clock.shiftByHours(date, hour.toFloat()))

    /** Whether [localTime] (this place's local time) lies in the first [hours] hours of its day. */
    fun isWithinHours(localTime: Long, hours: Int): Boolean = time.Clock.hourOf(localTime) < hours

    override fun toString(): String = "LocationInfo(id=$id, name=$name)"

    companion object {
        private val NEW_YEAR_COUNTRIES = setOf("ru", "by", "ua", "kz", "uz", "kg", "tj", "tm", "az", "am", "ge", "md")

        /** Reads an info from its stored JSON text; null when the text is not a location node. */
        fun parse(text: String?): LocationInfo? {
            val node = JsonHelper.parseObjectOrNull(text) ?: return null
            if (IdUtils.normalize(JsonHelper.getString(node, "id")) == null) return null
            return LocationInfo(LocationInfoData(node))
        }
    }

    @JvmName("nameValue")
    fun getName(): String = name ?: ""

    fun name(): String? = name

    /** The place's offset from GMT in hours (offset). */
    fun timeZone(): Float = offset()

    /** The home place that was found from the device's position. */
    fun isAuto(): Boolean {
        val manager = yo.lib.mp.model.YoModel.locationManager
        return manager.isAutoDetect && id == manager.homeId
    }

    fun station(): WeatherStation? = getStation()

    /** The place's weather station (weatherStation), null when it has none. */
    fun getStation(): WeatherStation? = weatherStation?.let { WeatherStation(it) }

    /** A weather station of the server's "station" node. */
    class WeatherStation(private val node: JsonObject) {
        fun getName(): String? = JsonHelper.getString(node, "name")

        val id: String? get() = JsonHelper.getString(node, "id")
    }
}
