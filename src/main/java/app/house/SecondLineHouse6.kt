/*
 * House whose shallow start creates w0 with create, then windows w1 through w4, through the scene
 * builder.
 */
package app.house

import houses.HouseBase

class SecondLineHouse6(path: String, distance: Float) : HouseBase(path, distance) {

  override fun onStartShallow() {
    val builder = scene().builder()
    builder.create("w0")
    builder.createWindow("w1")
    builder.createWindow("w2")
    builder.createWindow("w3")
    builder.createWindow("w4")
  }
}
