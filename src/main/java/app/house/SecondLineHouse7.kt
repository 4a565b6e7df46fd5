/*
 * House whose shallow start creates windows w1, w2 and w3 through the scene builder.
 */
package app.house

import houses.HouseBase

class SecondLineHouse7(path: String, distance: Float) : HouseBase(path, distance) {

    override fun onStartShallow() {
        val builder = scene().builder()
        builder.createWindow("w1")
        builder.createWindow("w2")
        builder.createWindow("w3")

    }
}
