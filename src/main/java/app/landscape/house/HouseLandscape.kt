/*
 * Builds a house landscape at distance 310. In init it adds a fireplace part, two garland objects
 * and a clock. setupElements then declares and links rooms through the house model's builder and
 * places two doors in room w14. door1 and door2 are lateinit, so reading either before
 * setupElements has run throws UninitializedPropertyAccessException.
 */
package app.landscape.house

import geometry.Point2
import interior.Door
import interior.LandscapeBase
import app.season.landscape.FireplaceLandscapePart
import garland.GarlandObject
import clock.ClockLandscape
import app.house3.NightWindow

class HouseLandscape(path: String): LandscapeBase(path, 310f) {
    lateinit var door1: Door
    lateinit var door2: Door

    init {
        FireplaceLandscapePart.addTo(this, 228f, 6f, wallHeight)
        val garlandStatic = GarlandObject("garlandStatic")
        garlandStatic.setDistance(310f)
        garlandStatic.layer = 2
        addPart(garlandStatic)
        // This garland differs from the static one by sitting on layer 4 instead of 2 and by
        // having parallax 0.5.
        val garland = GarlandObject("garland")
        garland.setDistance(310f)
        garland.layer = 4
        garland.parallax = 0.5f
        addPart(garland)

        this.addPart(ClockLandscape("clock", 310f))
    }

    override fun setupElements() {
        val builder = houseModel.builder
        val room = builder.addRoom("w1")
        room.addChild(NightWindow(room, "w2"))
        builder.addRoom("w3")
        builder.getRoom("w4")
        builder.link(builder.getRoom("w5"), "w6")
        val room7 = builder.getRoom("w7")
        builder.link(room7, "w8")
        builder.link(room7, "w9")
        builder.link(builder.getRoom("w10"), "w11")
        builder.link(builder.getRoom("w12"), "w13")

        val room14 = builder.getRoom("w14")

        // Both doors share the same sounds and y position and stand 42 units apart on x, scaled by
        // pixelsPerMeter. door1 is on layer 8 and door2 on layer 4. Only door2 sets an animator
        // speed.
        door1 = Door(room14, "door1")
        door1.openSound = "door_open-02"
        door1.closeSound = "door_close-01"
        door1.position = Point2(552 * pixelsPerMeter, 1030 * pixelsPerMeter )
        door1.layer = 8
        door1.animator.setLoops(2)
        room14.addChild(door1)

        door2 = Door(room14, "door2")
        door2.openSound = "door_open-02"
        door2.closeSound = "door_close-01"
        door2.position = Point2(594 * pixelsPerMeter, 1030 * pixelsPerMeter)
        door2.layer = 4
        door2.animator.setSpeed(120f)
        door2.animator.setLoops(2)
        room14.addChild(door2)
        builder.link(builder.getRoom("w15"), "w16")
    }
}
