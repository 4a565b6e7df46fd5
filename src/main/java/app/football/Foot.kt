package app.football

import geometry.Point2
import rs.lib.mp.pixi.SubTextureImage
import time.Clock

/** The player's foot (a shoe image) that follows the pointer and kicks the ball. */
class Foot(screen: FootballScreen, val image: SubTextureImage) {
    /** True while a game runs (from the screen's start until game over): only then does the foot follow the pointer. */
    var isActive = true
    /** Distance of the pivot from the top of the image. */
    var pivotOffset = 0f
    /** Pixels per ms of the last move (x, y); y > 0 is moving down. */
    val velocity = Point2()
    private var lastMoveTime = 0L

    fun moveTo(x: Float, y: Float) {
        val now = Clock.now()
        val dt = now - lastMoveTime
        if (lastMoveTime != 0L && dt in 1..100) {
            velocity.values[0] = (x - image.x) / dt
            velocity.values[1] = (y - image.y) / dt
        } else {
            velocity.values[0] = 0f
            velocity.values[1] = 0f
        }
        lastMoveTime = now
        image.x = x
        image.y = y
    }
}
