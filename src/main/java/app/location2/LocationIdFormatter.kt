package app.location2

import app.location.IdUtils

/** A location id as the user reads it: its number, without the "gn:" source prefix. */
object LocationIdFormatter {
    fun format(locationId: String): String = (IdUtils.normalize(locationId) ?: locationId).removePrefix("gn:")
}
