package weather

import org.json.JSONArray
import app.weather.PrecipitationLevel
import rs.core.file.FileTextReader
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureRegion

/**
 * The frame table of the weather icon atlas, read from assets "weather/icons.json" (JSON text, as
 * the engine's atlases): an array of frames in atlas order, e.g.
 * [{"name":"clear-day","code":"clear","day":true,"withSecondary":true}, ...]. A frame may carry
 * "day" (true for day only, false for night only; absent for both), "hidden" (the frame that hides
 * the icon), "secondary" (the overlay drawn over frames marked "withSecondary") and "shared" (a
 * frame that already holds the overlay). The code "unknown" marks the unknown-weather frame. The
 * time bar's tables: "group" (the kind of weather: "clouds" unless given), "priority" (which of two
 * overlapping icons stays, 0 unless given) and "precipitation" (the level the icon shows: "light",
 * "regular" or "heavy"; none unless given).
 */
object WeatherIconFrames {
    const val PATH = "assets://weather/icons.json"

    private class Frame(
        val name: String, val code: String, val day: Boolean?, val withSecondary: Boolean,
        val hidden: Boolean, val secondary: Boolean, val shared: Boolean,
        val group: String, val priority: Int, val precipitation: PrecipitationLevel,
    )

    private class Table(val frames: List<Frame>) {
        val hidden = frames.indexOfFirst { it.hidden }
        val secondary = frames.indexOfFirst { it.secondary }
        val shared = frames.indexOfFirst { it.shared }
    }

    private val table: Table by lazy {
        val a = JSONArray(checkNotNull(FileTextReader.readText(PATH)) { "no weather icon table at $PATH" })
        Table(List(a.length()) { i ->
            val o = a.getJSONObject(i)
            Frame(o.getString("name"), o.getString("code"), if (o.has("day")) o.getBoolean("day") else null,
                o.optBoolean("withSecondary"), o.optBoolean("hidden"), o.optBoolean("secondary"), o.optBoolean("shared"),
                o.optString("group", "clouds"), o.optInt("priority"), PrecipitationLevel.of(o.optString("precipitation")))
        })
    }

    private val frames: List<Frame> get() = table.frames

    /** The frames' textures in table order, looked up by name in [atlas]. */
    fun textures(atlas: TextureAtlas): Array<TextureRegion> =
        frames.map { atlas.getRequiredTextureRegion(it.name) }.toTypedArray()

    /** The frames' textures in table order, from the sprite tree's nodes of those names. */
    fun textures(tree: SpriteTree): Array<TextureRegion> = frames.map { tree.getTextureForKey(it.name) }.toTypedArray()

    fun priority(index: Int): Int = frames.getOrNull(index)?.priority ?: 0

    fun group(index: Int): String = frames.getOrNull(index)?.group ?: "clouds"

    fun precipitation(index: Int): PrecipitationLevel = frames.getOrNull(index)?.precipitation ?: PrecipitationLevel.NONE

    /** The frame of the code for day or night showing [level], else the code's first such frame. */
    fun indexOfCode(code: String, isDay: Boolean, level: PrecipitationLevel): Int {
        val i = frames.indexOfFirst { it.code == code && (it.day == null || it.day == isDay) && it.precipitation == level }
        return if (i == -1) indexOfCode(code, isDay) else i
    }

    /** The code of a frame; "unknown" outside the table. */
    fun codeFor(index: Int): String = frames.getOrNull(index)?.code ?: "unknown"

    /** The first frame with the code, or [current] when none has it. */
    fun indexOfCode(current: Int, code: String): Int {
        val i = frames.indexOfFirst { it.code == code }
        return if (i == -1) current else i
    }

    /** The first frame with the code for day or night; the unknown frame when none fits. */
    fun indexOfCode(code: String, isDay: Boolean): Int {
        val i = frames.indexOfFirst { it.code == code && (it.day == null || it.day == isDay) }
        return if (i == -1) frames.indexOfFirst { it.code == "unknown" } else i
    }

    fun hiddenIndex(): Int = table.hidden

    fun secondaryIndex(): Int = table.secondary

    fun sharedIndex(): Int = table.shared

    fun needsSecondary(index: Int): Boolean = frames.getOrNull(index)?.withSecondary == true

    fun isUnknown(index: Int): Boolean = codeFor(index) == "unknown"

    /** The sprite alpha for an opacity; NaN (unset) is fully opaque. */
    fun toAlpha(opacity: Float): Float = if (opacity.isNaN()) 1f else opacity
}
