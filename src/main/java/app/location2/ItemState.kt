/*
 * Mutable holder for an item's visibility, active flag and text.
 */
package app.location2

class ItemState {
  var visible = false
  var active = false
  var text = ""
}
