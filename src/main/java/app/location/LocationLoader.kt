package app.location

/** Loads the info of a location by its id, for the given client item. */
abstract class LocationLoader {
    abstract fun load(locationId: String, clientItem: String)
}
