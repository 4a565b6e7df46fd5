package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat

/** An on/off switch with its text; its summary (none by default) shows as its tooltip. */
class YoSwitch(context: Context, attrs: AttributeSet? = null) : SwitchCompat(context, attrs) {
    var summary: CharSequence?
        get() = tooltipText
        set(value) {
            tooltipText = value
        }
}
