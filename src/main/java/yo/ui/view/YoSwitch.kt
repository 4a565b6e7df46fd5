package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat

/** A settings switch with its title as its text. */
class YoSwitch(context: Context, attrs: AttributeSet? = null) : SwitchCompat(context, attrs)
