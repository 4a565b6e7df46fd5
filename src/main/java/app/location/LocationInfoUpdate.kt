package app.location

/**
 * Used to describe what was changed in [LocationInfo].
 */
class LocationInfoUpdate
/**
 * [id] is a LocationInfo's id to update
 */
    (val id: String) {

    /**
     * Means that all fields were changed or added on the server.
     */
    @JvmField
    var all = false

    // Unlike all, these flags are only printed by toString here; the shown code never sets them.
    var server = false

    private var landscape = false
    var stationInfo = false

    /**
     * List of new or updated landscape items.
     */
    val landscapeItems: MutableList<LocationInfoData.LandscapeItem> = ArrayList()

    // landscape has no setter here, so this returns false unless the class sets it elsewhere.
    fun isLandscape(): Boolean {
        return landscape
    }

    override fun toString(): String {
        val b = StringBuilder("id=$id")
        if (all) b.append(", all")
        if (server) b.append(", server")
        if (landscape) b.append(", landscape")
        if (stationInfo) b.append(", stationInfo")
        // Each item is printed as name/version=N/path on its own line, after a newline that
        // follows the flags.
        if (landscapeItems.isNotEmpty()) {
            b.append(", landscapeItems...\n")
            for (li in landscapeItems) {
                val name = li.name()
                val version = li.version
                val path = li.path
                b.append(name).append("/")
                b.append("version=").append(version).append("/").append(path).append("\n")
            }
        }
        return b.toString()
    }
}
