/*
 * Builds an alert dialog around one EditText filled with the given value and hint; the two
 * callbacks are read only when a button or a cancel fires, so they may be set before or after
 * build.
 */
package commonui

import android.app.Activity
import android.app.AlertDialog
import android.text.InputFilter
import android.widget.EditText
import i18n.Localizer

/** A dialog asking for one line of text: [onSubmit] gets it on OK, [onCancel] runs otherwise. */
class TextInputDialog(private val activity: Activity) {
    var onSubmit: ((String) -> Unit)? = null
    var onCancel: (() -> Unit)? = null

    fun build(title: String, hint: String, value: String, maxLength: Int): AlertDialog {
        val editor = EditText(activity)
        editor.hint = hint
        editor.setText(value)
        // LengthFilter stops typed or pasted text from going past maxLength characters.
        editor.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        return AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(editor)
            .setPositiveButton(Localizer.translate("OK")) { _, _ -> onSubmit?.invoke(editor.text.toString().trim()) }
            .setNegativeButton(Localizer.translate("Cancel")) { _, _ -> onCancel?.invoke() }
            .setOnCancelListener { onCancel?.invoke() }
            .create()
    }
}
