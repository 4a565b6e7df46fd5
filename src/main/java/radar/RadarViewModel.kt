/*
 * Keeps the state behind a radar view: the location it shows, the region category and radar source
 * chosen for it, the zoom range and the timeline of moments. A caller may set a location id or
 * point, then start or initialize fills whatever is still missing, picks category and source, and
 * seeds one moment for the current clock time. onCapabilitiesLoaded then rebuilds the moments from
 * the loaded capabilities' frames, sorted by time, and narrows the zoom range, returning null on
 * success and a failure result otherwise. radarLayer reads locationCategory, so initialize must
 * run before it or anything calling it.
 */
package radar

import debug.DebugLog
import geo.GeoPoint
import loading.LoadResult
import i18n.Localizer
import app.location.LocationInfo
import app.location.LocationInfoCache
import logging.Log
import device.Device
import platform.LocationPermissions
import radartile.CardRepository
import radartile.CouponsListDto
import radartile.FrameMomentsFactory
import radartile.PaymentExtrasConverter
import radartile.RadarTileFactory
import time.ChickenAction
import time.Clock
import yo.lib.mp.model.YoModel

class RadarViewModel {
    val moments = ArrayList<CouponsListDto>()
    var frameMoments: List<CouponsListDto> = emptyList()
        private set
    // 0: NWS radar, 1: Rallelix radar
    var sourceType = 0
        private set
    var minZoom = 0
        private set
    var maxZoom = 0
        private set
    private var locationId: String? = null
    private var location: GeoPoint? = null

    /**
     * Set only by initialize; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var locationCategory: CardRepository
        private set

    /**
     * moment most appropriate for current pictures
     */
    lateinit var initialMoment: CouponsListDto
        private set

    /**
     * Publicly settable; resetMoments and onCapabilitiesLoaded both overwrite it.
     */
    lateinit var currentMoment: CouponsListDto

    /**
     * When the cache has no entry for the id, logs both keys and an unthrown exception, then falls
     * back to the home entry, which throws in turn if home is missing too.
     */
    val locationInfo: LocationInfo
        get() {
            val resolvedLocationId = getLocationId()

            return LocationInfoCache.get(resolvedLocationId)
                ?: run {
                    Log.setValue("EXTRA_RESOLVED_LOCATION_ID", resolvedLocationId)
                    Log.setValue("resolvedLocationId", resolvedLocationId)
                    Log.logException(IllegalStateException("location not found"))
                    getHomeInfo()
                }
        }

    val radarLayer: PaymentExtrasConverter
        get() {
            // Only the United States case depends on sourceType: 0 gives the NWS layer, any other
            // value the Rallelix North America layer; unlisted categories get the 15-minute
            // precipitation forecast.
            when (locationCategory) {
                CardRepository.UNITED_STATES -> return if (sourceType == 0) {
                    PaymentExtrasConverter.NWS_RADAR
                } else {
                    PaymentExtrasConverter.RALLELIX_NA_RADAR
                }

                CardRepository.EU -> return PaymentExtrasConverter.RALLELIX_EU_RADAR
                CardRepository.AUSTRALIA -> return PaymentExtrasConverter.RALLELIX_AUSTRALIA_RADAR
                CardRepository.EASTERN_ASIA -> return PaymentExtrasConverter.RALLELIX_EASTERN_ASIA_RADAR
                else -> return PaymentExtrasConverter.RALLELIX_PRECIP_FORECAST_15MIN
            }
        }

    fun setLocationId(id: String) {
        locationId = id
    }

    /**
     * Throws IllegalStateException until setLocationId or initialize has supplied an id.
     */
    fun getLocationId(): String = checkNotNull(locationId)

    fun setLocation(value: GeoPoint) {
        location = value
    }

    fun getLocation(): GeoPoint = checkNotNull(location)

    fun getHomeInfo(): LocationInfo = LocationInfoCache.get(YoModel.locationManager.homeId)
        ?: run {
            Log.setValue("homeId", YoModel.locationManager.homeId)
            throw IllegalStateException("homeInfo not found")
        }

    /**
     * Only fills the id and point when they are still null, so values set beforehand are kept.
     */
    fun initialize() {
        val locationManager = YoModel.locationManager
        if (locationId == null) {
            setLocationId(locationManager.selectedId)
        }

        if (location == null) {
            // NaN marks "no position found yet" so each fallback below can tell whether an earlier
            // step succeeded.
            var latitude = Double.NaN
            var longitude = Double.NaN

            val locationId = locationId
            val earthPosition = if (locationId != null) {
                LocationInfoCache.get(locationId)?.serverInfo?.earthPosition
            } else {
                null
            }

            if (earthPosition != null) {
                latitude = earthPosition.latitude
                longitude = earthPosition.longitude
            } else {
                // Device location fallback
                val deviceLocationFallback: () -> Unit = {
                    if (locationManager.isGeoLocationEnabled && Device.isLocationEnabled() && LocationPermissions.isGranted()) {
                        val geoLocation = locationManager.geoLocation
                        latitude = geoLocation.latitude
                        longitude = geoLocation.longitude
                    }
                }
                deviceLocationFallback()
            }

            // Every branch sets latitude and longitude together, so checking latitude alone is
            // enough to decide on the home position.
            if (latitude.isNaN()) {
                val home = getHomeInfo().earthPosition
                latitude = home.latitude
                longitude = home.longitude
            }

            setLocation(GeoPoint(latitude, longitude))
        }

        // Uses locationInfo, so an id missing from the cache yields the home location's category.
        locationCategory = RadarTileFactory.getCategory(locationInfo)
        // For example, a US location with the remote flag false gets 0 (NWS); a US location with
        // the flag true, or any other category, gets 1.
        sourceType = if (locationCategory == CardRepository.UNITED_STATES && !YoModel.remoteConfig.getBoolean("rallelix_radar_us_enabled")) {
            0
        } else {
            1
        }

        // radarLayer is read only after sourceType is assigned, so this moment carries the layer
        // for the source just chosen.
        val nowMoment = CouponsListDto(Clock.now(), radarLayer)
        // Appends without clearing, so calling initialize again adds another moment.
        moments.add(nowMoment)
        currentMoment = nowMoment
        initialMoment = nowMoment
    }

    /**
     * Leaves frameMoments and the zoom range as they were.
     */
    fun resetMoments() {
        currentMoment = initialMoment
        moments.clear()
    }

    fun onCapabilitiesLoaded(): LoadResult? {
        val capabilities = YoModel.radar.capabilities
        val capabilitiesData = capabilities?.capabilitiesData
        if (capabilitiesData == null) {
            DebugLog.warn("RadarViewModel", "onCapabilitiesLoaded: caps null")
            return LoadResult.failure()
        }

        // Cleared only after the capabilities check, so a null result keeps the old moments while
        // every later failure leaves the list empty.
        moments.clear()

        val layer = radarLayer
        val imageData = capabilitiesData.getImageData(layer.id)
        val times = imageData?.times
        if (imageData == null || times == null) {
            DebugLog.warn("RadarViewModel", "onCapabilitiesLoaded: no image data for layer ${layer.id}")
            return LoadResult.failure()
        }

        if (times.getCurrent() == null) {
            DebugLog.warn("RadarViewModel", "onCapabilitiesLoaded: current time null")
            return LoadResult.failure()
        }

        val availableTimes = times.available
        // times.current indexes availableTimes; for example current 5 with 5 entries (last index
        // 4) fails here.
        if (times.current > availableTimes.lastIndex) {
            DebugLog.warn("RadarViewModel", "onCapabilitiesLoaded: imageData date null for future positions")
            return LoadResult.failure()
        }

        // initialMoment and currentMoment are replaced before the frame check, so they point at
        // this moment even when the method then fails.
        val nowTime: Long = Clock.parseTime(availableTimes[times.current])
        val firstMoment = CouponsListDto(nowTime, layer)
        firstMoment.isCurrent = true
        initialMoment = firstMoment
        currentMoment = firstMoment

        frameMoments = FrameMomentsFactory.create(layer, capabilitiesData)
        if (frameMoments.isEmpty()) {
            return LoadResult.failure()
        }

        // firstMoment itself is not added; moments holds just the frames, in ascending time order.
        moments.addAll(frameMoments)
        if (moments.size > 1) {
            moments.sortWith(MomentTimeComparator())
        }

        // Keeps the first frame seen for each layer, in frame order, so each layer's extent is
        // read once.
        val layerIds = java.util.HashSet<PaymentExtrasConverter>()
        val uniqueFrameMoments = ArrayList<CouponsListDto>()
        for (moment in frameMoments) {
            if (layerIds.add(moment.layer)) {
                uniqueFrameMoments.add(moment)
            }
        }

        val layerIdList = ArrayList<PaymentExtrasConverter>(uniqueFrameMoments.size)
        for (moment in uniqueFrameMoments) {
            layerIdList.add(moment.layer)
        }

        if (layerIdList.isEmpty()) {
            minZoom = 4
            maxZoom = 6
        } else {
            // Keep the highest min zoom and the lowest max zoom across layers.
            val iterator = layerIdList.iterator()
            // Min zoom is the largest minZoom across layers, with a missing extent counting as 0,
            // then raised to at least 4; layers with 3 and 5 give 5, layers all with 2 give 4.
            val firstImageData = capabilitiesData.getImageData(iterator.next().id)
            var resolvedMinZoom = firstImageData?.getExtent()?.minZoom ?: 0
            while (iterator.hasNext()) {
                val nextImageData = capabilitiesData.getImageData(iterator.next().id)
                val nextMinZoom = nextImageData?.getExtent()?.minZoom ?: 0
                if (resolvedMinZoom < nextMinZoom) {
                    resolvedMinZoom = nextMinZoom
                }
            }
            minZoom = resolvedMinZoom.coerceAtLeast(4)

            val maxZoomIterator = layerIdList.iterator()
            val firstMaxZoomImageData = capabilitiesData.getImageData(maxZoomIterator.next().id)
            // Max zoom is the smallest maxZoom across layers, with a missing extent counting as 6;
            // layers with 8 and 7 give 7.
            var resolvedMaxZoom = firstMaxZoomImageData?.getExtent()?.maxZoom ?: 6
            while (maxZoomIterator.hasNext()) {
                val nextMaxZoomImageData = capabilitiesData.getImageData(maxZoomIterator.next().id)
                val nextMaxZoom = nextMaxZoomImageData?.getExtent()?.maxZoom ?: 6
                if (resolvedMaxZoom > nextMaxZoom) {
                    resolvedMaxZoom = nextMaxZoom
                }
            }
            maxZoom = resolvedMaxZoom
        }

        DebugLog.log("RadarViewModel", "onCapabilitiesLoaded: frameMoments=" + frameMoments.size + ", time=" + availableTimes.size + ", current=" + times.current + ", layersIds=" + layerIdList)
        // Null signals success to the caller; every failure path returns LoadResult.failure().
        return null
    }

    /** The location the radar shows: an id as the program names it ("#home" or an id), resolved to its id. */
    fun setResolvedLocationId(id: String) {
        // Falls back to the id as given when the location manager cannot resolve it.
        setLocationId(YoModel.locationManager.resolveId(id) ?: id)
    }

    /** Fills what the arguments did not give (location and area); the tile overlay controller loads the frames. */
    fun start() {
        initialize()
    }

    /** The frames, in the order the timeline shows them. */
    fun getTimeline(): List<CouponsListDto> = frameMoments

    @JvmName("locationCategoryOf")
    fun getLocationCategory(): CardRepository = locationCategory

    /**
     * Only the moment lists are emptied; location, category, initialMoment and currentMoment stay
     * set.
     */
    fun dispose() {
        moments.clear()
        frameMoments = emptyList()
    }

    class MomentTimeComparator : Comparator<CouponsListDto> {
        /**
         * Orders moments by ascending time; equal times compare as 0, so their order depends on
         * the sort.
         */
        override fun compare(lhs: CouponsListDto, rhs: CouponsListDto): Int =
            compareValues(lhs.time, rhs.time)
    }

    companion object {
        /**
         * Reads liveText, so the translation is looked up on every call.
         */
        fun nowLabel(): String = liveText

        /** Hours and minutes of a local time. */
        fun formatTime(localTime: Long): String = ChickenAction.timeFormatter().formatTime(localTime)

        val liveText: String
            get() = Localizer.translate("LIVE")

        fun formatTimestamp(millis: Long): String {
            val timeFormatter = ChickenAction.timeFormatter()
            // Shows date and time when the formatter always shows dates or the instant falls on
            // another day than today; otherwise only the time.
            return if (timeFormatter.isDateAlwaysShown() || Clock.daysFromToday(millis) != 0) {
                timeFormatter.formatDateTime(millis, false, false)
            } else {
                timeFormatter.formatTime(millis)
            }
        }
    }
}
