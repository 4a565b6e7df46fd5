/*
 * House whose shallow start creates w0 with create and then windows w1 through w6 through the
 * scene builder, in order.
 */
package app.house

import houses.HouseBase

class SecondLineHouse3(path: String, distance: Float) : HouseBase(path, distance) {

    override fun onStartShallow() {
        val builder = scene().builder()
        builder.create("w0")
        builder.createWindow("w1")
        builder.createWindow("w2")
        builder.createWindow("w3")
        builder.createWindow("w4")
        builder.createWindow("w5")
        builder.createWindow("w6")
    }
}
