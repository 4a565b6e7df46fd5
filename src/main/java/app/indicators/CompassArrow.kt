package app.indicators

import app.hud.Control
import kotlin.math.PI

/**
 * An arrow pointing along one of the four compass directions, 0 up and clockwise on: its children
 * are turned with it.
 */
class CompassArrow : Control() {
    fun setDirection(direction: Int) {
        rotation = (direction * PI / 2).toFloat()
    }
}
