/*
 * Builds and manages an overflow popup menu over a MainFragment. Each open refreshes MenuViewModel
 * from the window state, then inflates the layout and sizes the list to its widest row. It then
 * shows a PopupWindow anchored to the main content. Clicks on the three fixed buttons and on list
 * items dispatch to fragment, window and store actions and then close the menu through hidePopup.
 * popupWindow alone marks the menu as open; hidePopup clears it, and an orientation change while
 * it is set closes the menu.
 */
package app.ui2

import analytics.Analytics
import logging.Log
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import app.host.MenuViewModel
import app.location.IdUtils
import app.startup.AndroidWindow
import app.subscription.StoreLauncher
import device.Device
import i18n.Localizer
import platform.Platform
import rs.core.p
import rs.core.severe
import rs.core.event.EventListener
import rs.core.thread.ThreadController
import time.Clock
import util.DirectionUtils
import ui.UiState
import yo.activity.ConfigurationEvent
import yo.activity.MainActivity
import yo.app.R
import yo.core.options.RateOptions
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.YoModel

class OverflowMenuController(fragment: MainFragment) : View.OnClickListener {
    /**
     * Holds the last seen Configuration orientation. It starts at 0, so the first event with any
     * other value counts as a change.
     */
    private var orientation = 0
    val fragment: MainFragment = fragment

    private val debugHelper = DebugMenuDialog(this)
    private val surpriseHelper = SurpriseMenuController(this)

    private val orientationListener = EventListener<Any?> { e ->
        handleOrientation(e as ConfigurationEvent)
    }

    val menuViewModel: MenuViewModel

    init {
        val activity = fragment.requireActivity()
        // Only a MainActivity exposes configurationSignal; in other activities an orientation
        // change does not close the menu.
        if (activity is MainActivity) {
            activity.configurationSignal.add(orientationListener)
        }
        menuViewModel = ViewModelProvider(fragment).get(MenuViewModel::class.java)
    }

    private var popupWindow: PopupWindow? = null
    /**
     * requireActivity throws if the fragment is not attached, so this getter works only while it
     * is attached.
     */
    val activity: Activity
        get() = fragment.requireActivity()

    private fun hidePopup() {
        // dismiss also fires onPopupDismissed, which re-enters this method while popupWindow is
        // still set, so the steps below can also run from that callback.
        if (popupWindow != null) {
            val w = popupWindow
            w!!.dismiss()
        }
        popupWindow = null
        // The menu controller is told the menu closed, and the system UI is refreshed, even when
        // no popup was showing.
        fragment.win.menuController.close()
        val f = fragment
        f.updateSystemUi()
    }

    fun unregisterOrientationListener() {
        val activity = fragment.requireActivity()
        if (activity is MainActivity) {
            activity.configurationSignal.remove(orientationListener)
        }
        handler = null
    }

    private fun handleOrientation(e: ConfigurationEvent) {
        val h = e.configuration.orientation
        val previous = orientation
        // Only a real change closes an open popup; repeated events with the same orientation leave
        // it showing.
        if (previous != h) {
            orientation = h
            if (popupWindow != null) {
                hidePopup()
            }
        }
    }

    private var handler: ThreadController? = null

    fun open(mainItemAlignment: Int) {
        p("OverflowMenuController.open()")
        // This runs before the already-open check, so the view model is refreshed even when the
        // call is rejected.
        updateMenuState()
        // A second open while the popup shows is logged as an error and ignored rather than
        // stacking windows.
        if (popupWindow != null) {
            Log.error(IllegalStateException("Popup menu is already open"))
            return
        }
        UiState.getInstance().onMenuOpened()
        val inflater = fragment.getLayoutInflater()
        val menuLayout = inflater.inflate(R.layout.overflow_menu_layout, null)
        menuLayout.findViewById<View>(R.id.refresh).setOnClickListener(this)
        val alarmButton = menuLayout.findViewById<View>(R.id.alarm)
        // The alarm button is hidden on platforms without alarm support, but its listener is still
        // attached.
        alarmButton.setVisibility(if (Platform.isAlarmSupported()) View.VISIBLE else View.GONE)
        alarmButton.setOnClickListener(this)
        menuLayout.findViewById<View>(R.id.surprise).setOnClickListener(this)
        val list = menuLayout.findViewById<View>(R.id.overflow_menu_list) as ListView
        val adapter = OverflowMenuAdapter(activity, menuViewModel.items)
        list.setAdapter(adapter)
        list.setOnItemClickListener(itemClickListener)
        // Rows are measured before the window exists so the list can be made 5% wider than its
        // widest row; for example, a widest row of 200 px gives a 210 px list.
        val maxWidth = measureMaxWidth(fragment.requireActivity(), adapter)
        list.getLayoutParams().width = (maxWidth * 1.05f).toInt()
        val window = PopupWindow(fragment.activity)
        window.setContentView(menuLayout)
        val dim = 500
        window.setWidth(dim)
        window.setHeight(dim)
        // Focusable plus outside-touchable lets a tap outside close the popup, which then runs
        // onPopupDismissed.
        window.setFocusable(true)
        window.setBackgroundDrawable(fragment.requireActivity().getResources().getDrawable(R.drawable.overflow_rect))
        window.setOutsideTouchable(true)
        window.setElevation(8.0f)

        // -2 is WRAP_CONTENT for both dimensions, so the popup sizes to its content rather than to
        // the 500 px set above.
        window.setWindowLayoutMode(-2, -2)
        window.setOnDismissListener(this::onPopupDismissed)

        val mainLayout = fragment.requireActivity().findViewById<View>(R.id.main_content)
        // The 4-unit margin from the top and side edges is scaled by the touch system; for
        // example, scale 2.5 gives a 10 px offset.
        val offsetPx = (4 * fragment.win.renderer.stage.touchSystem.scale).toInt()

        try {
            val alignment = translateHorizontalAlignment(mainItemAlignment)
            // Right-aligned menus use the right popup animation; every other alignment uses the
            // left one.
            window.setAnimationStyle(if (alignment == Gravity.RIGHT) R.style.RightPopupAnimation else R.style.LeftPopupAnimation)
            window.showAtLocation(mainLayout, Gravity.TOP or alignment, offsetPx, offsetPx)
        } catch (e: Exception) {
            // A failed show is only logged, and popupWindow is still assigned below.
            severe(e)
        }
        popupWindow = window

        // Each open also asks the rewarded video owner to load if it needs to.
        YoModel.ad.rewardedVideoOwner.loadIfRequired()
    }

    private fun translateHorizontalAlignment(alignment: Int): Int {
        // In right-to-left locales the alignment first goes through DirectionUtils.opposite. After
        // that, 1 maps to Gravity.LEFT and every other value to Gravity.RIGHT.
        val translated = if (Localizer.isRtl) DirectionUtils.opposite(alignment) else alignment
        return if (translated == 1) Gravity.LEFT else Gravity.RIGHT
    }

    /**
     * Every dismissal runs this, including outside taps that bypass the click handlers, so popup
     * state is cleared on that path too.
     */
    private fun onPopupDismissed() {
        hidePopup()
    }

    private fun getChatUrl() :String? {
        val location = YoModel.locationManager.selectedId
        // The selected location id is resolved and normalized before the lookup. Only three fixed
        // place ids have a chat link; any other id, or a null one, gives null.
        val placeId = IdUtils.normalize(YoModel.locationManager.resolveId(location))
        if (placeId != null) {
            when(placeId) {
                "524901" -> return "https://t.me/joinchat/EXAMPLE_INVITE_2"
                "703448" -> return "https://t.me/joinchat/EXAMPLE_INVITE_1"
                "498817" -> return "https://t.me/joinchat/EXAMPLE_INVITE_3"
            }
        }
        return null
    }

    private fun openChat() {
        val url = getChatUrl()
        if (url == null) {
            Log.error(IllegalStateException("chat url is null"))
            return
        }
        Device.openUrl(url)
    }

    private fun updateMenuState() {
        val win = fragment.win
        val landscape = win.glView.landscape

        // A landscape counts as a feature landscape unless its manifest type is "picture"; with no
        // landscape info it does not count.
        val isFeature = landscape.info?.let { it.manifest.type != "picture" } ?: false
        menuViewModel.setFeatureLandscape(isFeature)
        menuViewModel.setStoreShotsMode(win.isStoreShotsMode)
        menuViewModel.setRadarAvailable(win.nativeUi.isRadarAvailable)
        menuViewModel.setLocation(fragment.currentLocation)
        menuViewModel.setOrientation(fragment.requireActivity().getResources().getConfiguration().orientation)
        // update follows all the setters, and open reads menuViewModel.items right after this
        // method returns.
        menuViewModel.update()
    }

    private fun updateWeather() {
        p("OverflowMenuController.onUpdateWeather()")
        val data: MutableMap<String, String> = HashMap()
        data.put("name", "menu_update_weather")
        Analytics.logEvent("action", data)
        val win = fragment.win
        // The location load is posted to the GL thread controller rather than called on the
        // current thread.
        win.glThreadController.post { win.glView.startLocationLoad() }
    }

    private fun captureVideo(win: AndroidWindow) {
        win.videoCaptureController.start()
    }

    private fun share() {
        val data: MutableMap<String, String> = HashMap()
        data.put("name", "menu_share")
        Analytics.logEvent("action", data)
        fragment.onShareDone()
    }

    fun openAlarmSettings() {
        p("OverflowMenuController.onAlarmSettings()")
        AlarmListActivity.start(activity)
    }

    override fun onClick(view: View) {
        val id = view.getId()
        // Each fixed button closes the popup before running its action; other view ids are
        // ignored.
        if (id == R.id.refresh) {
            hidePopup()
            updateWeather()
            return
        }
        if (id == R.id.alarm) {
            hidePopup()
            openAlarmSettings()
            return
        }
        if (id == R.id.surprise) {
            hidePopup()
            surpriseHelper.showSurpriseMenu()
            return
        }
    }

    private fun onMenuItemClick(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        val menuItem = menuViewModel.items.get(position)
        // Items of type 1 ignore clicks and leave the popup open.
        if (menuItem.type == 1) {
            return
        }
        val key = menuItem.id

        val win = fragment.win
        // Keys are matched in several separate if chains, but each key matches at most one branch,
        // so a click runs one action.
        if (key == "radar") {
            Analytics.logEvent("radar_menu_action", null)
            fragment.win.nativeUi.openRadar()
        }
        if (key == "store_shots") {
            win.startShotGame(null)
        }
        if (key == "video_capture") {
            val handler = handler
            if (handler != null) {
                handler.post { captureVideo(win) }
            }
        } else if (key == "chat") {
            openChat()
        } else if (key == "location_search") {
            fragment.openLocationSearch()
        } else if (key == "weather") {
            win.loadHost()
        } else if (key == "landscape") {
            val data: MutableMap<String, String> = HashMap()
            data.put("name", "menu_open_landscape")
            Analytics.logEvent("action", data)
            Analytics.logEvent("landscape_menu_action", null)
            win.openLandscapeOrganizer()
        } else if (key == "report_weather") {
            fragment.showReportWeatherDialog()
        }
        if (key == "settings") {
            fragment.openOptionsActivity()
        } else if (key == "help") {
            fragment.openHelp2()
        } else if (key == "rate") {
            run {
                val data: MutableMap<String, String> = HashMap()
                data.put("name", "menu_rate")
                Analytics.logEvent("action", data)
                RateOptions.recordRateTime(Clock.now())
                // Remote config chooses between the fragment's rate dialog and the five-star
                // dialog. The rate dialog path returns before hidePopup.
                val isTrick = YoModel.remoteConfig.getBoolean("five_star_trick")
                if (!isTrick) {
                    fragment.openRateDialog()
                    return
                }
                fragment.fiveStarDialogController.show()
            }
        } else if (key == "update_weather") {
            updateWeather()
        } else if (key == "share") {
            share()
        } else if (key == "wallpaper") {
            val data: MutableMap<String, String> = HashMap()
            data.put("name", "menu_open_wallpaper")
            Analytics.logEvent("action", data)
            fragment.openWallpaperSettings()
        } else if (key == "buy_unlimited") {
            // Upgrade options are tried in order. Found upgrade info opens the subscription
            // upgrade dialog; otherwise sale mode opens the unlimited store; otherwise the store
            // opens for a result and the item label is logged.
            val upgradeInfo = YoModel.billingModel.findRuStoreSdkUpgradeInfo()
            if (upgradeInfo != null) {
                fragment.subscriptionController.showRuStoreUpgradeDialog(upgradeInfo)
            } else if (YoModel.licenseManager.isSaleMode) {
                StoreLauncher.openUnlimitedStore(fragment.requireActivity(), false)
            } else {
                val data: MutableMap<String, String> = HashMap()
                val title = menuItem.label
                data.put("label", if (title != null) title else "")
                Analytics.logEvent("menu_buy_unlimited_click", data)
                StoreLauncher.openStoreForResult(fragment.requireActivity(), 0, 23)
            }
        } else if (key == "notification") {
            val url = YoModel.remoteConfig.getString("overflow_notification_url")
            // Without a configured url nothing happens; if no app can view the url, a short error
            // toast is shown.
            if (url != null) {
                val intent = Intent("android.intent.action.VIEW")
                intent.setData(Uri.parse(url))
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, Localizer.translate("Error"), Toast.LENGTH_SHORT).show()
                }
            }
        }
        if (key == "test") {
            fragment.testController.runTests()
        }
        if (key == "debug") {
            debugHelper.show()
        }
        // Except for the rate path that returns early, every click that gets past the type check
        // ends here.
        hidePopup()
    }

    private val itemClickListener =
        AdapterView.OnItemClickListener { parent, view, position, id ->
            this.onMenuItemClick(parent, view, position, id)
        }

    companion object {
        /**
         * Measures each adapter row and returns the largest width; for example, rows of 120, 180
         * and 150 px give 180, and an empty adapter gives 0.
         */
        fun measureMaxWidth(context: Context, adapter: Adapter): Int {
            val mMeasureParent: FrameLayout? = FrameLayout(context)
            var maxWidth = 0
            var view: View? = null
            val count = adapter.getCount()
            for (i in 0..<count) {
                // The previous row view is offered back as the convert view, inside a throwaway
                // FrameLayout parent, which lets the adapter reuse one view for every measurement.
                view = adapter.getView(i, view, mMeasureParent)
                // Passing 0 for both specs means MeasureSpec UNSPECIFIED with size 0, so each row
                // reports its natural width.
                view.measure(0, 0)
                val itemWidth = view.getMeasuredWidth()
                if (itemWidth > maxWidth) {
                    maxWidth = itemWidth
                }
            }
            return maxWidth
        }
    }
}
