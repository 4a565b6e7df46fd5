/*
 * Holds one flag per kind of change, each starting false; each has-method only reads its field, so
 * callers may use either form.
 */
package location

/** What changed in the [LocationManager] since its last apply(). */
class LocationManagerDelta {
    @JvmField
    var selectedIdChanged = false

    @JvmField
    var homeIdChanged = false

    @JvmField
    var geoLocationChanged = false

    @JvmField
    var landscapeChanged = false

    fun hasSelectedIdChange(): Boolean = selectedIdChanged

    fun hasHomeIdChange(): Boolean = homeIdChanged

    fun hasGeoLocationChange(): Boolean = geoLocationChanged

    fun hasLandscapeChange(): Boolean = landscapeChanged
}
