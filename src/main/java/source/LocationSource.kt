package source

/** Where a view's location comes from, and the landscape the user chose for it. */
class LocationSource(val locationId: String) {
    var landscapeId: String? = null
        private set

    fun selectLandscape(landscapeId: String) {
        this.landscapeId = landscapeId
    }
}
