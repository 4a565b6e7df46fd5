/*
 * Base for overlays placed on a NightWindow; onToggle returning true consumes the window's tap.
 */
package app.house3

import app.skin.LayoutBox

abstract class WindowOverlay(protected val window: NightWindow) : LayoutBox() {
  abstract fun onToggle(night: Boolean): Boolean
  abstract fun onAttach()
  abstract fun onDetach()
}
