/*
 * Holds a localized label and formatted text for a location id.
 */
package app.location2

import i18n.Localizer

class LocationInfo {
  var hasLocation = false
    private set

  lateinit var label: String
  lateinit var text: String

  fun setLocation(locationId: String?) {
    // A null id only clears the flag; label and text keep earlier values or stay uninitialized.
    hasLocation = locationId != null
    if (locationId != null) {
      label = Localizer.translate("Location ID")
      text = LocationIdFormatter.format(locationId)
    }
  }
}
