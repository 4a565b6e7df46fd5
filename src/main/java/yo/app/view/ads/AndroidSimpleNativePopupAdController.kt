/*
 * Concrete ad popup whose dialog cannot be cancelled and whose layout offers three exits. The stub
 * image and Skip both just close it, while Remove ads opens the store for a result first. Each
 * exit dismisses the dialog, so the base dismiss listener runs its cleanup and reload.
 */
package yo.app.view.ads

import i18n.Localizer
import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.ImageView
import app.subscription.StoreLauncher
import app.ui2.MainFragment
import yo.app.R

class AndroidSimpleNativePopupAdController(fragment: MainFragment): AndroidNativePopupAdController(fragment, R.layout.native_interstitial_dialog_layout, R.id.frame_placeholder) {

    init {
        // Setting this to false stops cancellation by touch, but back still closes the dialog
        // through the base key listener while isBackClosing stays true.
        isDialogCancellable = false
    }

    override fun doBuildDialog(dialogView: View): AlertDialog.Builder {
        val activity = fragment.requireActivity()
        val builder = AlertDialog.Builder(activity)

        //build controls
        val stubImageView = dialogView.findViewById<View>(R.id.image_stub) as ImageView
        stubImageView.setOnClickListener { close() }

        //build controls
        var b = dialogView.findViewById<View>(R.id.remove_ads) as Button
        b.text = Localizer.translate("Remove ads")
        b.visibility = View.VISIBLE
        b.setOnClickListener { _ ->
            StoreLauncher.openStoreForResult(activity, 0, 23)
            close()
        }

        b = dialogView.findViewById<View>(R.id.close_ad) as Button
        b.text = Localizer.translate("Skip")
        b.setOnClickListener { _ -> close() }

        return builder
    }

    /**
     * Dismissing the dialog triggers the base dismiss listener, which does the cleanup and the
     * next load.
     */
    private fun close() {
        dialog?.dismiss()
    }
}
