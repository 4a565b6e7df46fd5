/*
 * Binds the ad banner area to the main fragment. The window's container is the fragment's ads view
 * group. Fragment layout changes refresh the layout until the window is destroyed. Permission and
 * orientation requests are forwarded to the fragment.
 */
package app.ui2

import app.preload.PreloadResult

import android.view.View
import android.view.ViewGroup
import app.startup.AndroidWindow
import permissions.PermissionCallback
import yo.app.R

/**
 * Controls ads banner view displaying.
 */
internal class AdsContainerController(fragment: MainFragment, androidView: View, launchInput: PreloadResult?) : AndroidWindow(
    fragment.requireActivity(), androidView, "app", launchInput
) {

    private val refreshCallback: (Any?) -> Unit = {
        refreshAdsLayout()
    }

    /**
     * The fragment field must be assigned here before any override runs, because the overrides
     * cast it to MainFragment.
     */
    init {
        this.fragment = fragment
        fragment.layoutChangedEvent.add(refreshCallback)
    }

    private fun refreshAdsLayout() {
        layout.refresh()
    }

    override fun applyOrientation(orientation: Int) {
        (fragment as MainFragment).openSubscription(orientation)
    }

    override fun requestPermissions(permissions: Array<String>, callback: PermissionCallback) {
        (fragment as MainFragment).requestPermissions(permissions, callback)
    }

    override fun loadHost() {
        if (isTabletLayout) {
            return
        }
        (fragment as MainFragment).refreshLayout()
    }

    /**
     * Removes the same callback instance added in init, before the base teardown, so layout events
     * stop reaching a destroyed window.
     */
    override fun onDestroyed() {
        (fragment as MainFragment).layoutChangedEvent.remove(refreshCallback)
        super.onDestroyed()
    }

    override fun createContainer(): ViewGroup {
        return (fragment as MainFragment).requireView().findViewById<View>(R.id.ads_container) as ViewGroup
    }
}
