/*
 * Shows a subclass's dialog only when the hosting activity's resources are ready: before that,
 * onCreateDialog returns the plain DialogFragment dialog and onStart dismisses it, so a dialog
 * restored early closes instead of showing.
 */
package app.host

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import rs.core.log

abstract class HostDialogFragment : DialogFragment() {
    private val LOG_TAG = this.javaClass.simpleName

    private val isHostReady: Boolean
        get() {
            // No attached activity counts as not ready; a host that is not a TaskHostActivity
            // always counts as ready.
            val activity = activity ?: return false
            if (activity is TaskHostActivity) {
                return activity.isResourcesReady()
            }
            return true
        }

    protected abstract fun createDialog(savedInstanceState: Bundle?): Dialog

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val isHostReady = isHostReady
        log(LOG_TAG, "onCreateDialog: ready=$isHostReady")
        if (!isHostReady) {
            return super.onCreateDialog(savedInstanceState)
        }
        return createDialog(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()

        if (!isHostReady) {
            dismiss()
        }
    }
}
