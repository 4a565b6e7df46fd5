package app.season.landscape

import app.landscape2.LandscapePart
import scene.UpdateDelta

/** Landscape part drawn per season: it keeps the season shown ([seasonId]) and rebuilds its view when the season changes. */
abstract class SeasonBook(path: String) : LandscapePart(path) {
    /** The season now shown; null before the first season is loaded. */
    var seasonId: String? = null

    /** Folder of this book's own season sprite trees, loaded instead of the landscape's own. */
    var imagePath: String? = null

    /** The season the landscape context asks for. */
    fun resolveSeasonId(): String = context.seasonId ?: DEFAULT_SEASON_ID

    fun assetUrl(): String? = imagePath?.let { "assets://$it" }

    protected abstract fun refreshView()

    override fun onUpdate(delta: UpdateDelta) {
        if (attached && (delta.all || delta.season)) refreshView()
    }

    companion object {
        const val DEFAULT_SEASON_ID = "summer"

        /** Season file names a book may show. */
        val seasonIds = setOf("spring", "summer", "autumn", "naked", "winter")
    }
}
