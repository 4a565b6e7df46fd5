/*
 * Shows a single-choice list of root server domains: Auto, one fixed domain, and a second domain
 * only when isRussiaAccountEstimation or MpLogger.rd is true. The stored domain is preselected,
 * falling back to Auto when it is not in the list. Picking Auto stores null, any other entry
 * stores its text, and the dialog then closes.
 */
package app.ui2

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import i18n.Localizer
import rs.core.MpLogger
import yo.core.options.AppPrefs
import yo.lib.mp.model.YoModel

object ServerDialog {
    fun showServerDialog(c: Context) {
        val builder = AlertDialog.Builder(c)
        builder.setTitle(Localizer.translate("Server"))
        val items: ArrayList<String> = arrayListOf(Localizer.translate("Auto"), "server.example")
        if (YoModel.licenseManager.isRussiaAccountEstimation || MpLogger.rd) {
            items.add("server-ru.example")
        }
        var selected = items.indexOf(AppPrefs.userRootDomain)
        if (selected == -1) {
            selected = 0
        }
        builder.setSingleChoiceItems(items.toTypedArray<CharSequence?>(), selected) { di, index ->
            onServerSelected(items, di, index)
        }
        builder.create().show()
    }

    private fun onServerSelected(items: ArrayList<String>, di: DialogInterface, index: Int) {
        val domain = items.get(index)
        AppPrefs.setUserRootDomain(if (index == 0) null else domain)
        di.dismiss()
    }
}
