/*
 * House that calls FireplaceLandscapePart.add at construction and, on shallow start, builds
 * windows w1 to w4 plus a separately placed Room that holds NightWindow w5.
 */
package app.house

import app.house3.NightWindow
import app.house3.Room
import app.season.landscape.FireplaceLandscapePart
import houses.HouseBase
import util.Bounds
import util.randomValue

class SecondLineHouse8(path: String, distance: Float) : HouseBase(path, distance) {

    init {
        FireplaceLandscapePart.add(this, 70f, 5f, 310f)
    }

    override fun onStartShallow() {
        val builder = scene().builder()
        builder.addWindow(builder.createRoom(), "w1")
        builder.createWindow("w2")
        builder.createWindow("w3")
        builder.createWindow("w4")

        // section
        val room = Room(this, 2)
        // The position is drawn anew on every shallow start from the companion bounds (8.5f and
        // 11f for x, 20f and 23f for y), so it can differ between starts.
        room.posX = sizeSmall.randomValue()
        room.posY = sizeLarge.randomValue()
        room.addChild(NightWindow( room, "w5"))

    }
    companion object {
        private val sizeSmall = Bounds(8.5f, 11f)
        private val sizeLarge = Bounds(20f, 23f)
    }
}
