/*
 * Church house that calls FireplaceLandscapePart.add when constructed and creates elements w1 to
 * w3 on shallow start.
 */
package app.house

import app.season.landscape.FireplaceLandscapePart
import houses.HouseBase

class ChurchHouse(path: String, distance: Float) : HouseBase(path, distance) {

  init {
    FireplaceLandscapePart.add(this, 57f, 98f, 310f)
  }

  override fun onStartShallow() {
    val builder = scene().builder()
    builder.create("w1")
    builder.create("w2")
    builder.create("w3")
  }
}
