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


    override fun toString(): String = "all=$all, idChanged=$idChanged, infoDelta=$infoDelta"
}
