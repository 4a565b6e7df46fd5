package app.season.landscape

/**
 * A group of landscape parts that switch together with the season, found by its group name: it
 * shows the landscape's sprite tree of the season, and the parts added to it find their pictures
 * in that tree.
 */
class SeasonTweener : SpriteTreeSeasonBook("season") {
    fun setGroupName(value: String) {
        name = value
    }
}
