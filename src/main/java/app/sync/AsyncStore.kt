/*
 * Declares a store with a location string, a geo point, and suspending calls that save a record
 * and read the first record.
 */
package app.sync

import geo.GeoPoint

interface AsyncStore {
  fun setLocation(location: String)

  suspend fun saveRecord(local: Boolean) : Any?

  suspend fun getFirstRecord() : Any?

  fun getLocation(): String

  fun getGeoPoint(): GeoPoint
}
