/*
 * Checkbox row view that inflates its layout into itself, checks that the required children exist,
 * and exposes them through a binding. Clicks go through CheckboxClickAction to whatever controller
 * is set. Selection updates the checkbox's selected state and the row background.
 */
package app.checkbox

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import app.databinding.CheckboxBinding
import app.resources.DrawableIds
import app.resources.LayoutIds
import resources.ViewIds
import app.selection.Selectable
import app.ui.ViewAnimations
import app.ui.ViewClicks
import com.sdkit.welritec.paylibnative.ui.common.view.WidgetCheckBoxView

class CheckboxWidgetView(
    context: Context
) : ConstraintLayout(context, null, 0, 0), Selectable {

    /**
     * Stays null until a caller assigns it; clicks do nothing while it is unset.
     */
    var controller: CheckboxController? = null
    val binding: CheckboxBinding

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(LayoutIds.checkboxWidget, this)

        // Holds the id of the first required child that could not be found
        var missingId = ViewIds.widgetText
        var widget: WidgetCheckBoxView? = null
        // Children are checked in the order text, icon, checkbox, and missingId names the first
        // absent one in the error. For example, if the text exists but the icon does not, the
        // message names widgetIcon. Only the checkbox is kept for the binding.
        if (ViewBindings.findChildViewById<TextView>(this, missingId) != null) {
            missingId = ViewIds.widgetIcon
            if (ViewBindings.findChildViewById<ImageView>(this, missingId) != null) {
                missingId = ViewIds.widgetCheckbox
                widget = ViewBindings.findChildViewById<WidgetCheckBoxView>(this, missingId)
            }
        }

        if (widget == null) {
            throw NullPointerException("Missing required view with ID: " + resources.getResourceName(missingId))
        }

        binding = CheckboxBinding(this, widget)

        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        ViewClicks.bindClick(this, CheckboxClickAction(this))
    }

    override fun setSelection(selected: Boolean) {
        binding.widgetCheckbox.setSelected(selected)
        setBackgroundResource(
            if (selected) DrawableIds.selectedBackground else DrawableIds.defaultBackground
        )
        // The pulse plays only when selecting, not when deselecting.
        if (selected) {
            ViewAnimations.playPulseAnimation(binding.widgetCheckbox)
        }
    }
}
