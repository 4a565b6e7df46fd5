package app.location

import platform.Platform

class LocationInfoRequest {
    private var id: String? = null

    private var lat: Float = Float.NaN

    private var lon: Float = Float.NaN
    private var valid = false

    /**
     * If true, the "background" flag is added to the server request.
     */
    @JvmField
    var background = false

    /**
     * If true, a "no_cache" parameter is added to the server request.
     */
    var noCache = false

    /**
     * Sent to the server as the "citem" parameter.
     */
    @JvmField
    var clientItem: String? = null

    /**
     * The prefix strip and the "#home" check see the given id; the id actually used comes from
     * resolveId.
     */
    constructor(locationId: String) {
        this.id = locationId
        // strips the "gn " prefix from the current id
        val id = this.id
        id?.let {
            if (id.startsWith("gn ")) {
                this.id = id.substring(3)
            }
        }
        if (this.id == "#home")
            throw RuntimeException("Unexpected locationId: " + this.id)

        this.valid = true
        this.id = Platform.locationService().resolveId(locationId)
    }

    /**
     * Coordinate requests leave id null, so abstractId is null and buildUrl sends lat and lon.
     */
    constructor(lat: Float, lon: Float) {
        // strips the "gn " prefix from the current id
        val id = id
        if (id!= null && id.startsWith("gn ")) {
            this.id = id.substring(3)
        }
        if (this.id == "#home")
            throw RuntimeException("Unexpected locationId: " + this.id)

        this.valid = true

        this.lat = lat
        this.lon = lon
    }

    val abstractId: String?
        get() = id

    /**
     *
     * @return true if lat and lon are not NaN
     */
    fun hasCoords(): Boolean {
        // Coordinates count only when both are set; a request built from an id keeps both NaN.
        return !lat.isNaN() && !lon.isNaN()
    }

    fun getLat(): Float {
        return lat
    }

    fun getLon(): Float {
        return lon
    }

    fun requireId(): String {
        // This throws IllegalStateException for requests built from coordinates.
        return checkNotNull(id)
    }

    override fun toString(): String {
        val buf = StringBuilder()
        if (id != null) {
            buf.append("id=\"").append(id).append("\"")
        } else if (lat.isNaN() && lon.isNaN()) {
            buf.append("valid=").append(valid)
        } else {
            buf.append("lat=").append(lat)
                .append(", lon=").append(lon)
        }
        return buf.toString()
    }
}
