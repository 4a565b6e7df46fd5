/*
 * An Android view for the T-Bank payment choice. It inflates its layout into itself, requires the
 * logo, title, description and checkbox views, and exposes a binding that holds the checkbox. On
 * detach it notifies whichever presenter is assigned at that moment, so the presenter must be set
 * beforehand to receive onDetach.
 */
package welritec.tbank

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import app.ui.ViewAnimations
import app.ui.doOnDetach
import com.sdkit.welritec.paylibnative.ui.common.view.WidgetCheckBoxView
import databinding.DisplayObjectContainer
import resources.R
import widgets.SelectableWidgetView

internal class TBankWidgetView(context: Context) : ConstraintLayout(context, null, 0, 0), SelectableWidgetView {

    /**
     * Built during construction, so inflation, layout params and the detach hook are in place
     * before presenter is ever assigned.
     */
    val binding: DisplayObjectContainer = createBinding(context)

    var presenter: TBankWidget? = null

    override fun setSelection(isSelected: Boolean) {
        binding.widgetCheckbox.isSelected = isSelected
        // Selected and regular states use different background drawables, and the pulse plays only
        // when the view is selected, never when it is deselected.
        setBackgroundResource(if (isSelected) R.drawable.rub_item_widget_elected else R.drawable.rub_item_widget_regular)
        if (isSelected) {
            ViewAnimations.playPulseAnimation(binding.widgetCheckbox)
        }
    }

    private fun createBinding(context: Context): DisplayObjectContainer {
        LayoutInflater.from(context).inflate(R.layout.welritec_native_view_tbank_widget, this)

        // id always holds the last view looked up, so the exception names the first missing view.
        var id = R.id.welritecNativeWidgetLogo
        val logo: ImageView? = ViewBindings.findChildViewById(this, id)
        if (logo != null) {
            id = R.id.welritecNativeChoiceWidgetTitle
            val title: TextView? = ViewBindings.findChildViewById(this, id)
            if (title != null) {
                id = R.id.welritecNativeChoiceWidgetDescription
                val description: TextView? = ViewBindings.findChildViewById(this, id)
                if (description != null) {
                    id = R.id.widget_checkbox
                    val checkBox: WidgetCheckBoxView? = ViewBindings.findChildViewById(this, id)
                    if (checkBox != null) {
                        val view = DisplayObjectContainer(this, checkBox)
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        doOnDetach { presenter?.onDetach() }
                        return view
                    }
                }
            }
        }
        val resourceName = resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }
}
