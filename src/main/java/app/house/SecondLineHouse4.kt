/*
 * House whose shallow start creates w0 with create, w1 as a window and w2 with createPlain.
 */
package app.house

import houses.HouseBase

class SecondLineHouse4(path: String, distance: Float) : HouseBase(path, distance) {

    override fun onStartShallow() {
        val builder = scene().builder()
        builder.create("w0")
        builder.createWindow("w1")
        builder.createPlain("w2")
    }
}
