/*
 * Immutable pair of a location id and whether it is enabled.
 */
package app.location2

class LocationRef(
  val locationId: String,
  val enabled: Boolean,
)
