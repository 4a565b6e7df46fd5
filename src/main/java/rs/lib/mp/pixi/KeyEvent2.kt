/*
 * Defines the abstract key event, which carries a key code, modifiers and a timestamp, with
 * helpers that sort key codes into D-pad and select keys.
 */
package rs.lib.mp.pixi

import rs.core.event.Event

abstract class KeyEvent2(val keyCode: Int, val modifiers: Int, private val timestamp: Long) :
        Event("RsKeyEvent") {
    /** 0 down, 1 up (KeyEvent.ACTION_DOWN, ACTION_UP). */
    abstract val action: Int




    abstract fun getRepeatCount(): Int

    companion object {
        fun isDpadKey(i: Int): Boolean {
            return i == 21 || i == 22 || i == 19 || i == 20
        }

        fun isSelectOrDpadKey(i: Int): Boolean {
            return isDpadKey(i) || i == 23 || i == 66
        }
    }
}
