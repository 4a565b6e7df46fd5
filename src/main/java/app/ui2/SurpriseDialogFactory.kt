package app.ui2

import android.app.AlertDialog
import android.content.Context
import android.widget.ListAdapter
import i18n.Localizer

/** Builds the surprise menu's dialog: the adapter's rows; onSelect gets the chosen row's index. */
object SurpriseDialogFactory {
    fun create(context: Context, adapter: ListAdapter, onSelect: (Int) -> Unit): AlertDialog {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(Localizer.translate("Surprise"))
        builder.setAdapter(adapter) { _, which -> onSelect(which) }
        return builder.create()
    }
}
