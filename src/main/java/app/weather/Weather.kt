/*
 * Formatted temperature text, resolved icon index and the record's updated flag for one location.
 */
package app.weather

data class Weather(
    val temperature: String,
    val iconIndex: Int,
    val isUpdated: Boolean,
)
