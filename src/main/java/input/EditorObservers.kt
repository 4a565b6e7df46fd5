package input

import android.view.View
import android.widget.EditText
import rs.core.event.EventSignal

/**
 * Opens a hidden editor for input: [beforeSend] when it starts, [afterSend] once the editor is
 * shown and can take text.
 */
class EditorObservers(private val editor: EditText) {
    val beforeSend = EventSignal()
    val afterSend = EventSignal()

    fun start() {
        beforeSend.dispatch()
        editor.visibility = View.VISIBLE
        editor.post { afterSend.dispatch() }
    }
}
