/*
 * Base for leanback guided-step settings screens that build their real content only when the
 * hosting activity is a BaseHostActivity or TaskHostActivity with resources ready. Without such a
 * host, no actions are added, a fixed guidance is shown and setupFragment is skipped. Subclasses
 * supply actions, guidance and usesSavedChoice. onCreate also applies immersive system UI flags
 * when the platform enables them, and start, stop and destroy are logged under the class name.
 */
package app.tvsettings

import android.os.Bundle
import android.view.View
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import app.host.BaseHostActivity
import app.host.TaskHostActivity
import platform.Platform
import rs.core.log
import yo.app.R

abstract class BaseGuidedStepFragment : GuidedStepSupportFragment() {
    /**
     * Falls back to a fixed tag when the class has no simple name, as with anonymous classes.
     */
    private val logTag = this::class.simpleName ?: "TvGuidedStepFragment"

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        if (!hasTvHost()) {
            return
        }
        this.buildActions(actions, savedInstanceState)
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        if (this.hasTvHost()) {
            return this.buildGuidance(savedInstanceState)
        } else {
            return GuidanceStylist.Guidance("Skyview", null, this.getString(R.string.app_name), null)
        }
    }

    abstract fun buildActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?)

    abstract fun buildGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance

    abstract fun usesSavedChoice(): Boolean

    open fun setupFragment(savedInstanceState: Bundle?) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (this.hasTvHost()) {
            // Subclass setup runs only with a ready host, matching the guard on actions and
            // guidance.
            this.setupFragment(savedInstanceState)
        }
        if (Platform.isImmersiveModeEnabled) {
            val decorView = requireActivity().window.decorView
            // The flags are OR-ed onto the decor view's current ones, so bits already set stay
            // set.
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    override fun onDestroy() {
        log(getLogTag(), "onDestroy")
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        log(getLogTag(), "onStart")
    }

    override fun onStop() {
        log(getLogTag(), "onStop")
        super.onStop()
    }

    protected fun goBack() {
        // Pops the parent fragment manager's back stack, leaving this step.
        parentFragmentManager.popBackStack()
    }

    protected open fun getLogTag(): String {
        return this.logTag
    }

    protected fun hasTvHost(): Boolean {
        // requireActivity throws if the fragment is not attached to an activity.
        val activity = this.requireActivity()
        if (activity is BaseHostActivity) {
            return activity.isResourcesReady()
        } else if (activity is TaskHostActivity) {
            return activity.isResourcesReady()
        }
        return false
    }
}
