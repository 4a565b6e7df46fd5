package carddialogs

import android.app.Activity
import android.app.AlertDialog
import yo.app.R

/** The landscape card's menu icons and option dialog. */
object CardDialogs {
    /** A list of options; a tap picks one by index. */
    fun createOptionsDialog(activity: Activity, options: List<String>, onSelect: (Int) -> Unit): AlertDialog =
        AlertDialog.Builder(activity).setItems(options.toTypedArray()) { _, i -> onSelect(i) }.create()

    /** The icon of the card's menu item [id]: share (16), surprise (2), settings otherwise. */
    fun iconFor(id: Int): Int = when (id) {
        16 -> R.drawable.ic_share
        2 -> R.drawable.ic_surprise
        else -> R.drawable.ic_settings
    }
}
