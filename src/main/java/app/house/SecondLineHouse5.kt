/*
 * House that calls FireplaceLandscapePart.add when constructed and creates windows w1 and w2 on
 * shallow start.
 */
package app.house

import app.season.landscape.FireplaceLandscapePart
import houses.HouseBase

class SecondLineHouse5(path: String, distance: Float) : HouseBase(path, distance) {

    init {
        FireplaceLandscapePart.add(this, 37f, 4f, 310f)
    }

    override fun onStartShallow() {
        val builder = scene().builder()
        builder.createWindow("w1")
        builder.createWindow("w2")
    }
}
