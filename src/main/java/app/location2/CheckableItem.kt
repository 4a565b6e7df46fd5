/*
 * Mutable holder for visible, checked and label flags; create returns an instance with visible
 * false, matching the default.
 */
package app.location2

class CheckableItem {
  var visible = false
  var checked = false
  var label: String = "?"

  override fun toString() = "visible=$visible, checked=$checked"

  companion object Factory {
    fun create(): CheckableItem {
      val item = CheckableItem()
      item.visible = false
      return item
    }
  }
}
