/*
 * House whose shallow start creates four windows, w1 through w4, in order through the scene's
 * builder.
 */
package app.house

import houses.HouseBase

class SecondLineHouse1(path: String, distance: Float) : HouseBase(path, distance) {

    override fun onStartShallow() {
        val builder = scene().builder()
        builder.createWindow("w1")
        builder.createWindow("w2")
        builder.createWindow("w3")
        builder.createWindow("w4")
    }
}
