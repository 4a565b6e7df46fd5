package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView

/** A settings row: a title over a summary; the whole row takes clicks. */
class PropertyView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val title = TextView(context)
    val summary = TextView(context)

    init {
        orientation = VERTICAL
        val pad = (16 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad / 2, pad, pad / 2)
        isClickable = true
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        title.setTextColor(0xFF212121.toInt())
        summary.setTextColor(0xFF616161.toInt())
        addView(title)
        addView(summary)
    }

    fun setTitle(text: CharSequence?) {
        title.text = text
    }

    fun setSummary(text: CharSequence?) {
        summary.text = text
    }
}
