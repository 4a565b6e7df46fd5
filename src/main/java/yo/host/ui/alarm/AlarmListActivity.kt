/*
 * Hosts the alarm list screen. initHost builds the layout, toolbar and header, and createFragment
 * supplies the AlarmFragment that shows the alarms. On the first launch it also inserts one
 * inactive alarm row through AlarmStore. The companion's start method opens the screen and can
 * pass a Uri as the intent data.
 */
package yo.host.ui.alarm

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.host.TaskHostActivity
import host.HostApp
import alarmstore.AlarmStore
import alarmlist.AlarmFragment
import yo.app.R
import i18n.Localizer
import insets.WindowInsetsHelper
import device.Device
import yo.core.options.AppPrefs

class AlarmListActivity : TaskHostActivity(HostApp.hostReadiness, R.id.content) {
    /**
     * Builds one row for AlarmStore from fixed column values: 8:00, enabled 0, no vibration, an
     * empty label and delete_after_use 0. The user therefore starts with a ready alarm that is
     * switched off.
     */
    private fun addDefaultAlarm() {
        val values = ContentValues()
        values.put("hour", 8)
        values.put("minutes", 0)
        values.put("daysofweek", 31)
        values.put("enabled", 0)
        values.put("vibrate", 0)
        values.put("label", "")
        values.put("ringtone", "content://yo.app.deskclock.provider/ringtones")
        values.put("delete_after_use", 0)
        AlarmStore.insert(values)
    }

    override fun initHost(bundle: Bundle?) {
        setContentView(R.layout.alarms_list)
        title = "YoWindow ${Localizer.translate("Alarm Clock")}"
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { view -> onNavigationClick(this, view) }
        // The colour string has alpha 00, so the toolbar background is fully transparent.
        toolbar.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00ffffff")))
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        AlarmFragment.setHeaderText(Localizer.translate("Wake up to the sounds of YoWindow"))
        // The test is for exactly 1, so the default alarm is inserted only while the launch
        // counter reads 1 and never at any other count, including 0.
        if (AppPrefs.launchCount == 1L) {
            addDefaultAlarm()
        }
        if (Device.isLargeScreen()) {
            val window = window
            val decorView = window.decorView
            // The flag is ORed into the current bits, so flags already set on the decor view are
            // kept.
            decorView.systemUiVisibility = decorView.systemUiVisibility or 2048
        }
        val view = findViewById<View>(android.R.id.content)
        WindowInsetsHelper.applyInsets(view)
    }

    override fun createFragment(bundle: Bundle?): Fragment {
        return AlarmFragment()
    }

    companion object {
        fun start(activity: Activity, uri: Uri? = null) {
            val intent = Intent(activity, AlarmListActivity::class.java)
            // ORing keeps any flags already on the intent while adding this one.
            intent.flags = intent.flags or 67108864
            if (uri != null) {
                intent.data = uri
            }
            activity.startActivity(intent)
        }

        /**
         * The toolbar's up arrow acts like the back key instead of navigating to a parent screen.
         */
        private fun onNavigationClick(activity: AlarmListActivity, view: View) {
            activity.onBackPressed()
        }
    }
}
