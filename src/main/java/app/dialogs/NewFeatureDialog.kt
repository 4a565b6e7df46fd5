/*
 * Shows an Android alert dialog that announces a feature, filling a custom layout from the
 * inherited NewFeatureController getters. doShow builds the view and sends button and image taps
 * to onAction. It routes cancel and dismiss back to the controller unless isClosed() is true. It
 * keeps the dialog in a field so doClose can cancel it, and records the show time just before
 * display.
 */
package app.dialogs

import device.Device
import time.Clock

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator

import dialog.NewFeatureController

import yo.app.R
import yo.lib.mp.model.ui.AndroidImages

class NewFeatureDialog(private val context: Context) : NewFeatureController() {

    private var layoutId = R.layout.new_feature_dialog_layout
    /**
     * Set only by doShow and null until then, so doClose does nothing before the first show.
     */
    private var dialog: Dialog? = null

    override fun doShow() {
        val builder = AlertDialog.Builder(context)

        val inflater: LayoutInflater = LayoutInflater.from(context)
        val dialogView: View = inflater.inflate(layoutId, null)

        val captionView: TextView? = dialogView.findViewById<TextView>(R.id.caption)
        // An optional text hides its view when its getter returns null, so the layout collapses
        // the gap instead of showing an empty line.
        captionView?.apply{
            text = getCaption()
            visibility = if (getCaption() != null) View.VISIBLE else View.GONE
        }
        dialogView.findViewById<TextView>(R.id.title).apply {
            text = getTitle()
        }
        val descriptionView: TextView? = dialogView.findViewById<TextView>(R.id.description)
        descriptionView?.apply{
            text = getDescription()
            visibility = if (getDescription() != null) View.VISIBLE else View.GONE
        }
        val summaryView: TextView? = dialogView.findViewById<TextView>(R.id.summary)
        summaryView?.apply{
            text = getSummary()
            visibility = if (getSummary() != null) View.VISIBLE else View.GONE
        }
        val checkBox: CheckBox = dialogView.findViewById<CheckBox>(R.id.alert_checkbox).apply {
            visibility = if (isCheckboxVisible()) View.VISIBLE else View.GONE
            isChecked = isCheckboxChecked()
            text = getCheckboxText()
            // isChecked here is the checkbox's own state after the change, passed on so the
            // controller keeps the current value.
            setOnCheckedChangeListener { _, _ -> setCheckboxChecked(isChecked) }
        }

        builder.setView(dialogView).setCancelable(true)

        val dialog = builder.create()
        val button = dialogView.findViewById<Button>(R.id.button).apply {
            text = getButtonText()
            setOnClickListener {
                onAction()
                dialog.dismiss()
            }
        }

        val imageView: ImageView = dialogView.findViewById<ImageView>(R.id.image)
        // A bundled drawable named by getImageName appears at once; when getImageId is also set,
        // Picasso loads base URL/id.jpg over it and uses that drawable as the placeholder.
        getImageName()?.let {
            val res = AndroidImages.get(it)
            imageView.setImageDrawable(ResourcesCompat.getDrawable(context.resources, res, null))
        }
        getImageId()?.let {
            val imageUrl = "${getImageBaseUrl()}/$it.jpg"
            val requestCreator: RequestCreator = Picasso.get().load(imageUrl).fit()
            getImageName()?.let { resourceName ->
                requestCreator.placeholder(AndroidImages.get(resourceName))
            }
            requestCreator.into(imageView)
        }

        // The image is hidden only on a small screen in landscape; a small screen in portrait
        // still shows it.
        imageView.visibility =
            if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT || !Device.s_instance.isSmallScreen()
            ) View.VISIBLE else View.GONE
        imageView.setOnClickListener {
            onAction()
            dialog.dismiss()
        }
        dialog.setOnCancelListener {
            if (!isClosed()) getOnCancel()?.invoke()
        }
        dialog.setOnDismissListener {
            if (!isClosed()) handleDismiss()
        }
        this.dialog = dialog
        setShowTime(Clock.now())
        dialog.show()
    }

    override fun doClose() {
        // Cancelling also dismisses the dialog, so both listeners set in doShow may fire, and each
        // is skipped once isClosed() is true.
        dialog?.apply {
            setOnShowListener(null)
            if (isShowing) cancel()
        }
    }
}
