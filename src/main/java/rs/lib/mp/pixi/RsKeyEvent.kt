package rs.lib.mp.pixi

import android.view.KeyEvent

/**
 * A key press or release of the Android view, as the stage passes it to its listeners. A listener
 * that handles it sets consumed, so later ones leave it.
 */
class RsKeyEvent(val nativeEvent: KeyEvent) : KeyEvent2(nativeEvent.keyCode, nativeEvent.metaState, nativeEvent.eventTime) {
    override val action: Int = nativeEvent.action

    val isDown: Boolean
        get() = action == KeyEvent.ACTION_DOWN

    val isUp: Boolean
        get() = action == KeyEvent.ACTION_UP

    override fun getRepeatCount(): Int = nativeEvent.repeatCount
}
