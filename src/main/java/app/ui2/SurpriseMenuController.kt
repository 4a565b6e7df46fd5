/*
 * Shows a dialog of surprise menu items and routes each selection either to the main window or to
 * an external link. showSurpriseMenu builds the adapter and the dialog once, from the host view
 * model's surprise menu data, and caches the dialog. Later calls reuse that dialog and only notify
 * the adapter of data changes. Every selection logs an analytics event first; selectItem then maps
 * the id to an action and falls back to opening a surprise under that same id.
 */
package app.ui2

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import analytics.Analytics
import app.host.SurpriseMenuData
import i18n.Localizer
import app.startup.AndroidWindow
import logging.Log
import java.util.HashMap
import java.util.LinkedHashMap

class SurpriseMenuController(private val host: OverflowMenuController) {
    /**
     * Assigned only in the same branch that creates alertDialog, so it is always initialized once
     * alertDialog is non-null.
     */
    private lateinit var surpriseMenuAdapter: SurpriseMenuAdapter
    private var params: MutableMap<Any, Any?> = LinkedHashMap()
    /**
     * Null until the first showSurpriseMenu call.
     */
    private var alertDialog: AlertDialog? = null

    /**
     * Opens the external link; analytics is logged whatever the outcome of the launch.
     */
    private fun openFillWordsLink() {
        val activity = getMainController().activity
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://redirect.appmetrica.yandex.com/serve/98731354010690882"))
        var error = false
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            error = true
        } catch (e: Exception) {
            Log.error(e)
        }
        // Only a missing handler activity shows the toast; any other launch failure is just
        // logged.
        if (error) {
            Toast.makeText(activity, Localizer.translate("Error"), Toast.LENGTH_SHORT).show()
        }
        val params = HashMap<String, String>()
        params["name"] = "fillwords_menu_item_tap"
        Analytics.logEvent("action", params)
    }

    fun getSurpriseMenuData(): SurpriseMenuData {
        return host.menuViewModel.surpriseMenuData
    }

    private fun getMainController(): AndroidWindow {
        return host.fragment.win
    }

    /**
     * called on a menu item selected
     */
    fun selectItem(id: String) {
        val params = HashMap<String, String>()
        params.put("name", "menu_surprise")
        Analytics.logEvent("action", params)

        when(id) {
            "amelie" -> {
                getMainController().openSurprise("amelie")
            }
            "fiesta" -> {
                getMainController().openSurprise("fiesta")
            }
            "snow_globus" -> {
                openSnowGlobusStore()
            }
            "fillwords" -> {
                openFillWordsLink()
            }
            "football" -> {
                getMainController().startDefaultGame()
            }
            else -> {
                // Any other id is passed on as a landscape name.
                getMainController().openSurprise(id)
            }
        }
    }

    fun showSurpriseMenu() {
        val items = getSurpriseMenuData().items
        var alertDialog2 = alertDialog
        if (alertDialog2 == null) {
            surpriseMenuAdapter = SurpriseMenuAdapter(host.activity, items)
            alertDialog2 = SurpriseDialogFactory.create(
                host.activity,
                surpriseMenuAdapter,
                onSelect = { i -> items[i].let { selectItem(it.id) } })
            alertDialog = alertDialog2
        } else {
            // Safe to touch the adapter here because it was created together with the cached
            // dialog.
            surpriseMenuAdapter.notifyDataSetChanged()
        }
        alertDialog2.show()
    }

    /**
     * Same launch-and-toast pattern as the fill-words link, but without analytics.
     */
    private fun openSnowGlobusStore() {
        val activity = getMainController().activity
        var error = false
        val intent =
            Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.snowglobus.android"))
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            error = true
        } catch (e: Exception) {
            Log.error(e)
        }
        if (error) {
            Toast.makeText(activity, Localizer.translate("Error"), Toast.LENGTH_SHORT).show()
        }
    }
}
