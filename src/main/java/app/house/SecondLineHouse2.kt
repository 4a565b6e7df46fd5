/*
 * House that calls FireplaceLandscapePart.add at construction; its shallow start creates w1 and w2
 * with create and only w3 with createWindow.
 */
package app.house

import app.season.landscape.FireplaceLandscapePart
import houses.HouseBase

class SecondLineHouse2(path: String, distance: Float) : HouseBase(path, distance) {

    init {
        FireplaceLandscapePart.add(this, 85f, 10f, 310f)
    }

    override fun onStartShallow() {
        val builder = scene().builder()
        builder.create("w1")
        builder.create("w2")
        builder.createWindow("w3")
    }
}
