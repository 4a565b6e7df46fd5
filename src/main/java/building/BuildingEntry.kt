package building

import rs.lib.mp.pixi.DisplayObject
import windowlights.BuildingSprite

/** A building of a skyline: its art ([display]) and its window lights. */
class BuildingEntry(val display: DisplayObject?, val sprite: BuildingSprite) {
    fun dispose() = sprite.dispose()
}
