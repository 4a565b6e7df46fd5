/*
 * Builds the built-in landscape ids by adding the prefix to each short name; findShortId strips it
 * back off.
 */
package yo.lib.mp.model.landscape

/** The landscapes built into the program, "com.yowindow.<shortId>". */
object NativeLandscapeIds {
    private const val PREFIX = "com.yowindow."

    val IDS: List<String> = listOf(
        "village", "airport", "seaside", "oriental", "town", "americana", "valley", "station", "ocean"
    ).map { PREFIX + it }

    /**
     * Unlike LandscapeInfo.isNative, this checks the list, not just the prefix.
     */
    fun isNative(id: String?): Boolean = id != null && IDS.contains(id)

    /** "com.yowindow.village" -> "village". */
    fun findShortId(id: String): String = id.removePrefix(PREFIX)
}
