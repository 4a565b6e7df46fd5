/*
 * Shows a screen explaining why a location permission is requested. initHost inflates the layout,
 * installs the toolbar as the action bar with back navigation and sets the window title. It then
 * reads the permission group name from the launching intent and fills the title and message. Only
 * the location group produces text; any other group leaves both views empty and hidden.
 */
package yo.activity.permission

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.host.TaskHostActivity
import i18n.Localizer
import viewutils.ViewUtils
import widget.ToolbarResources
import yo.app.R
import yo.lib.mp.model.YoModel

class LocationPermissionRationaleActivity : TaskHostActivity(YoModel.buildAsyncAccess()) {

    /**
     * Toolbar navigation clicks go through the same back handling as the system back key.
     */
    private fun onNavigationClick(view: View) {
        handleBackPress()
    }

    private fun getTitleView(): TextView {
        return this.findViewById<TextView>(R.id.text1)
    }

    private fun getMessageView(): TextView {
        return this.findViewById<TextView>(R.id.text2)
    }

    private fun bindRationale(permisionGroupName: String) {
        // Only the location permission group maps to localized texts; any other name yields a null
        // pair.
        val (text1: String?, text2: String?) = if (permisionGroupName == "android.permission-group.LOCATION") {
            Localizer.localize("Get accurate weather forecast right for your location.") to
                    Localizer.localize("YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.")
        } else null to null

        this.getTitleView().text = text1
        this.getMessageView().text = text2
        // Visibility follows the text, so an unknown group hides both views instead of leaving
        // blank space.
        ViewUtils.setVisible(this.getTitleView(), !text1.isNullOrEmpty())
        ViewUtils.setVisible(this.getMessageView(), !text2.isNullOrEmpty())
    }

    override fun initHost(bundle: Bundle?) {
        this.setContentView(R.layout.location_permission_rationale_activity)
        val toolbar = this.findViewById<Toolbar>(ToolbarResources.toolbar)
        this.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { view -> onNavigationClick(view) }

        // The up arrow is shown on the action bar right after it is installed from the toolbar.
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        this.setTitle(Localizer.localize("YoWindow"))
        // If the launching intent lacks the group extra, bindRationale is skipped and only the
        // toolbar and title show.
        val permisionGroupName: String = intent.getStringExtra("android.intent.extra.PERMISSION_GROUP_NAME") ?: return

        bindRationale(permisionGroupName)
    }
}
