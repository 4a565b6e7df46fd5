package settings

/** A row of the weather provider list; [type] is one of WaveTask's types. */
open class ListItem(val type: Int) {
    /** The provider id the row stands for (feed and station rows). */
    var id: String? = null
    var title: String = ""
    var summary: String? = null
    var isSelected = false
}

/** A section's title. */
class HeaderItem(title: String) : ListItem(WaveTask.TYPE_HEADER) {
    init {
        this.title = title
    }
}

/** The row shown when the list could not be loaded: the error and a button to try again. */
class ErrorItem(val retryText: String, val errorText: String) : ListItem(WaveTask.TYPE_ERROR)

/** A weather station near the location; picking it makes its observations the current weather. */
class SlideMath(val stationId: String, val distanceKm: Double) : ListItem(WaveTask.TYPE_STATION)

/** The row types of the provider list. */
object WaveTask {
    const val TYPE_HEADER = 0
    const val TYPE_FEED = 1
    const val TYPE_STATION = 2
    const val TYPE_FOOTER = 3
    const val TYPE_LOADING = 4
    const val TYPE_ERROR = 5
}
