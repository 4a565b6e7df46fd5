/*
 * Builds and shows a developer menu: a list dialog whose items come from RadarViewModel, where a
 * click is dispatched on the item's string id. An item can edit a server URL, show a notification,
 * start a tutorial, reset cache or licence state, write a diagnostic dump to the log, or throw a
 * deliberate crash. The menu dialog is built on the first show() and reused after that. Server
 * edits open a second dialog with an EditText prefilled from the debug options or from defaults,
 * and OK writes the text back through saveServerValue. Work that touches the GL scene is posted to
 * mainScreen's glThreadController instead of running in the click callback.
 */
package app.ui2

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import app.host.RadarViewModel
import app.startup.AndroidWindow
import app.system.SystemContext
import common.AppInfo
import device.DeviceInfo
import platform.Platform
import rs.core.file.FileUtils
import host.HostApp
import i18n.Localizer
import listmenu.R as ListMenuR
import device.Device
import rs.core.p
import rs.lib.ad.IAndroidAdvertising
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.ui.ListMenuAdapter
import rs.lib.mp.ui.MenuItem
import server.ServerConfig
import yo.app.R
import yo.core.options.DebugOptions2
import yo.host.worker.CheckShowcaseVersionWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.YoAdvertisingAccess
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.options.DebugOptions
import yo.tv.TvFragment
import java.io.File

class DebugMenuDialog(private val host: OverflowMenuController) {
    /**
     * Null until the first show(); after that the same dialog is reshown, so prepareItems and the
     * adapter setup run once per DebugMenuDialog.
     */
    private var dialog: AlertDialog? = null
    /**
     * ViewModelProvider is scoped to host.fragment, so every DebugMenuDialog on that fragment gets
     * the same RadarViewModel instance.
     */
    private val model = ViewModelProvider(host.fragment).get(RadarViewModel::class.java)
    /**
     * Clear landscape cache.
     */
    private fun cleanLandscapeCache() {
        // Deletes three directories: the landscape server cache, and an "appdata" folder under
        // both the internal files dir and AppInfo's external dir. Only the first result is logged,
        // and the toast appears whatever the outcomes.
        val context = SystemContext.requireInstance().appContext
        val cacheDir = File(LandscapeServer.cachePath)
        var success = FileUtils.deleteDirectory(cacheDir)
        p("cleanLandscapeCache(), after deleteDirectory(), dir=$cacheDir, result=$success")
        success = FileUtils.deleteDirectory(File(context.filesDir, "appdata"))
        success = FileUtils.deleteDirectory(File(AppInfo.getExternalDir(context), "appdata"))
        Toast.makeText(getActivity(), "Cache cleaned", Toast.LENGTH_SHORT).show()
    }

    private fun createDialog(): AlertDialog {
        val context = host.fragment.requireContext()
        var inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The view is inflated with a null parent because AlertDialog.Builder.setView attaches it
        // later.
        val view = inflater.inflate(ListMenuR.layout.list_menu_dialog, null)
        // This must run before model.items is read for the adapter below, or the list would be
        // built from unprepared items.
        model.prepareItems()


        val builder = AlertDialog.Builder(context)
        builder.setView(view)
        // The dialog is created before the listener is wired, so the listener can keep it and
        // dismiss it after an item runs.
        val alertDialog = builder.create()

        val fragment = host.fragment
        val listView = view.findViewById(R.id.list) as ListView
        // toTypedArray copies the items, so later changes to model.items do not reach this
        // adapter.
        listView.setAdapter(ListMenuAdapter(context, ListMenuR.layout.list_menu_item, ListMenuR.id.text, model.items.toTypedArray()))
        listView.setOnItemClickListener(DebugItemClickListener(listView, this, alertDialog, fragment))
        return alertDialog
    }

    /**
     * Acts on the clicked MenuItem's id, and ids that match nothing do nothing. Most actions
     * dismiss the menu; gc, the dumps, testCrash, oldLandscapeOrganizer and openAdInspector leave
     * it open.
     */
    private class DebugItemClickListener(private val listView: ListView, private val menu: DebugMenuDialog, private val dialog: AlertDialog, private val fragment: MainFragment?) : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
            val item = listView.getAdapter().getItem(position) as MenuItem
            val id = item.id
            // These three branches have no return, so control still goes on to the when below
            // after one of them matches.
            if (id == RadarViewModel.yoServerId) {
                menu.showServerEditDialog(RadarViewModel.yoServerId, "yoserver URL")
                dialog.dismiss()
            }
            if (id == RadarViewModel.mapServerId) {
                menu.showServerEditDialog(RadarViewModel.mapServerId, "Map server URL")
                dialog.dismiss()
            }
            if (id == RadarViewModel.serverDialogId) {
                ServerDialog.showServerDialog(menu.host.activity)
                dialog.dismiss()
            }
            if (id == "timeSwipeTutorial") {
                // The tutorial starts on the GL thread, and dismiss runs inside the posted block,
                // so the menu stays visible until that thread gets to it. The return skips the
                // when.
                menu.mainScreen.glThreadController.post {
                    val tutorialController = menu.mainScreen.timeSwipeController
                    tutorialController.start()
                    dialog.dismiss()
                }
                return
            }
            when (id) {
                "test2" -> {
                    // fragment!! throws a NullPointerException when no MainFragment was passed in,
                    // while newLandscapesGuide uses safe calls and does nothing in that case.
                    fragment!!.testController.openGuideWithDefaults()
                    dialog.dismiss()
                }
                "rainNotification" -> {
                    HostApp.rainNotificationController.show()
                    dialog.dismiss()
                }
                "temperatureLeapNotification" -> {
                    HostApp.temperatureLeapNotificationController.show()
                    dialog.dismiss()
                }
                "newLandscapesGuide" -> {
                    // Unlike the other branches, the menu is dismissed before the guide is shown.
                    dialog.dismiss()
                    fragment?.testController?.showLandscapesGuide()
                }
                "discardUnlimited" -> {
                    menu.discardUnlimited()
                    dialog.dismiss()
                }
                "cleanLandscapeCache" -> {
                    menu.cleanLandscapeCache()
                    dialog.dismiss()
                }
                "checkShowcaseUpdates" -> {
                    CheckShowcaseVersionWorker.enqueue(1000L, HostApp.workScheduler)
                    dialog.dismiss()
                }
                "gc" -> Runtime.getRuntime().gc()
                "dumpSpriteTree" -> {
                    dumpSpriteTree()
                }
                "dumpOptions" -> {
                    dumpOptions()
                }
                "dumpMemory" -> {
                    dumpMemory()
                }
                "dumpDeviceInfo" -> {
                    p(DeviceInfo.dump())
                }
                "testCrash" -> {
                    val throwable = IllegalStateException("test-crash")
                    throw throwable
                }
                "oldLandscapeOrganizer" -> {
                    (fragment as TvFragment).showLandscapeOrganizer(null)
                }
                "openAdInspector" -> {
                    // The safe cast yields null when the primary advertising is not an
                    // IAndroidAdvertising, and then nothing opens.
                    val advertising = YoAdvertisingAccess.primaryAdvertising
                    (advertising as? IAndroidAdvertising)?.openAdInspector()
                }
            }
        }

        private fun dumpMemory() {
            // Asks for a collection first, so the logged memory figures come after a GC request.
            System.gc()
            p(Device.memoryInfo())
        }

        private fun dumpOptions() {
            // Options and the stage are read on the GL thread, and the text goes to the log
            // through p.
            menu.mainScreen.glThreadController.post {
                p(YoModel.options.toString())
            }
        }

        private fun dumpSpriteTree() {
            menu.mainScreen.glThreadController.post {
                // checkNotNull throws an IllegalStateException on the GL thread if stage2 has not
                // been created yet.
                val stage = checkNotNull(menu.mainScreen.glView.stage2)
                p(DisplayUtil.toDebugString(stage))
            }
        }
    }

    /**
     * Clears each billing-model flag only if it is set, then discards any trial. error() throws
     * before anything changes when the license manager has no billing model.
     */
    private fun discardUnlimited() {
        val licenseManager = YoModel.licenseManager
        val bm = licenseManager.billingModel ?: error("Required value was null.")
        if (bm.isUnlimitedSubscribed) {
            bm.isUnlimitedSubscribed = false
        }
        if(bm.isTemporaryUnlocked) {
            bm.isTemporaryUnlocked = false
        }
        if (bm.licenseKeyCoupon != null) {
            bm.licenseKeyCoupon = null
        }
        if (licenseManager.isTrial) {
            licenseManager.discardTrial()
        }
    }

    private fun showServerEditDialog(id: String, title: String) {
        // Here `fragment` is this DebugMenuDialog; the button and focus callbacks call back into
        // it.
        val fragment = this
        val builder = AlertDialog.Builder(getActivity())
        builder.setTitle(title)

        // Set up the input
        val input = EditText(getActivity())
        input.inputType = InputType.TYPE_CLASS_TEXT

        var value: String? = null
        if (id == RadarViewModel.yoServerId) {
            value = DebugOptions2.serverName;
            if (value == null) {
                value = ServerConfig.defaultName
            }
        }
        else if (id == RadarViewModel.mapServerId) {
            value = DebugOptions.mapServerName;
            if (value == null) {
                value = YoModel.remoteConfig.buildRadarBaseUrl()
                val schemePosition = value.indexOf("://");
                if (schemePosition != -1) {
                    value = value.substring(schemePosition + 3)
                }
                val domainPosition = value.indexOf("." + Platform.domain);
                if (domainPosition != -1) {
                    value = value.substring(0, domainPosition);
                }
            }
        }
        else {
            // Any other id throws before a dialog is built.
            throw IllegalStateException("Unexpected id=$id");
        }
        input.setText(value)
        builder.setView(input)

        // Set up the buttons
        builder.setPositiveButton("OK") { dialog, which ->
            fragment.onServerEditConfirmed(id, input, dialog, which)
        }
        builder.setNegativeButton(Localizer.translate("Cancel")) { dialog, which ->
            fragment.onServerEditCancelled(dialog, which)
        }

        val alertDialog = builder.create()
        // Throws when the dialog has no window. Otherwise the window is asked to show the keyboard
        // when the dialog appears.
        if(alertDialog.window == null) error("Required value was null.")
        alertDialog.window!!.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        alertDialog.show()

        // The focus listener is attached after show(), and requestFocus comes last, so gaining
        // focus runs the listener and toggles the keyboard.
        input.setOnFocusChangeListener { v, hasFocus -> fragment.onServerFieldFocusChanged(v, hasFocus) }
        input.requestFocus()
    }

    private fun onServerEditConfirmed(id: String, editText: EditText, dialog: DialogInterface, which: Int) {
        val inputText = editText.text.toString()
        // The text is passed on unchanged, and saveServerValue turns an empty string into null.
        saveServerValue(id, inputText as String?)
    }

    private fun onServerEditCancelled(dialog: DialogInterface, which: Int) {
        // Cancel only closes the dialog; nothing is saved.
        dialog.cancel()
    }

    private fun onServerFieldFocusChanged(v:View, hasFocus:Boolean) {
        // Posting puts the keyboard call on the view's message queue, so it runs after the focus
        // change has been handled.
        v.post { toggleSoftInput(hasFocus, v) }
    }

    private fun toggleSoftInput(hasFocus:Boolean, v:View) {
        // On gaining focus the keyboard is shown with SHOW_IMPLICIT; on losing focus it is hidden
        // through the view's window token.
        val inputMethodManager = getActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (hasFocus) {
            inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
        }
        else {
            inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

    private fun getActivity(): Activity {
        return mainScreen.activity
    }

    /**
     * Read from host.fragment.win on every access; getActivity depends on it.
     */
    val mainScreen: AndroidWindow
        get() = host.fragment.win

    private fun saveServerValue(id: String, value: String?) {
        var value = value
        // Empty input becomes null, which clears the override, so the next edit dialog falls back
        // to the defaults. Clearing the yoserver value also sets locationServiceId to a fixed
        // value.
        if(value == "") value = null
        if (id == RadarViewModel.yoServerId) {
            DebugOptions2.serverName = value;
            if (value == null) DebugOptions2.locationServiceId = "android1"
        }
        else if (id == RadarViewModel.mapServerId) {
            DebugOptions.mapServerName = value;
        }
    }

    fun show() {
        // The menu is built on the first call only, and every later call reshows the same dialog.
        if (dialog == null) {
            dialog = createDialog()
        }
        dialog!!.show()
    }
}
