package app.season.landscape

import app.landscape2.LandscapePart

/**
 * A group of landscape parts that switch together with the season, found by its group name.
 */
class SeasonTweener : LandscapePart() {
    fun setGroupName(value: String) {
        name = value
    }
}
