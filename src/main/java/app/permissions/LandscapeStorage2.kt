/*
 * Holds process-wide storage settings: replaceable storage and SAF policies with defaults, a
 * storageAccess that must be assigned before it is read, and a SAF availability check delegated to
 * YoStorage.
 */
package app.permissions

import yo.lib.mp.model.storage.LandscapeStorageAccess
import yo.lib.mp.model.storage.YoStorage

object LandscapeStorage2 {
  @JvmStatic
  fun isSafAvailable(): Boolean {
    return YoStorage.isSafAvailable()
  }

  var storagePolicy: StoragePolicy = DefaultStoragePolicy()

  var safPolicy: CardRepository = AllowAllPolicy()

  lateinit var storageAccess: LandscapeStorageAccess
}
