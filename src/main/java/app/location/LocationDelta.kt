package app.location

/**
 * What changed in a [LocationModel]: dispatched with its changeSignal. all means listeners should
 * refresh everything.
 */
class LocationDelta {
    @JvmField
    var all = false

    /** The model switched to another location id. */
    @JvmField
    var idChanged = false

    /** The changes to the location's info, when the info itself changed. */
    @JvmField
    var infoDelta: LocationInfoUpdate? = null

    /** The location's weather changed. */
    @JvmField
    var weather = false


    /** The model switched to another location (idChanged, as the time bar's weather layer names it). */
    val switched: Boolean get() = idChanged

    /** The change reached the location itself (all, another id or new info), not only its weather. */
    val success: Boolean get() = all || idChanged || infoDelta != null

    override fun toString(): String = "all=$all, idChanged=$idChanged, infoDelta=$infoDelta"
}
