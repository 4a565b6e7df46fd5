package commonui

import android.app.Activity
import android.app.AlertDialog
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel

/** The choice of how far a location's landscape applies; a choice is set in the view model. */
class GeoLandscapeBindingDialog(private val viewModel: GeoLandscapeBindingDialogViewModel, private val activity: Activity) {
    var closeOnSelect = false

    fun create(): AlertDialog {
        val items = viewModel.items
        val checked = items.indexOf(viewModel.findSelectedItem())
        return AlertDialog.Builder(activity)
            .setTitle(viewModel.title)
            .setSingleChoiceItems(items.map { it.label }.toTypedArray(), checked) { dialog, i ->
                viewModel.selectedId.value = items[i].id
                if (closeOnSelect) dialog.dismiss()
            }
            .create()
    }
}
