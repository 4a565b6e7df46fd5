package app.databinding

import android.view.View
import com.sdkit.welritec.paylibnative.ui.common.view.WidgetCheckBoxView

/** The views of a payment way's widget row: the row and its check box. */
class CheckboxBinding(val root: View, val widgetCheckbox: WidgetCheckBoxView)
