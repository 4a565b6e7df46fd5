package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/** A setting's row: its title over its value (summary); a tap opens its choice. */
class PropertyView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val titleView = TextView(context)
    /** The view that shows the summary. */
    val summaryView = TextView(context)

    var summary: CharSequence?
        get() = summaryView.text
        @JvmName("setSummaryText") set(value) {
            summaryView.text = value
        }

    init {
        orientation = VERTICAL
        titleView.textSize = 16f
        addView(titleView)
        addView(summaryView)
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    fun setTopBottomPadding(padding: Int) {
        setPadding(paddingLeft, padding, paddingRight, padding)
    }

    fun setSummary(text: CharSequence?) {
        summary = text
    }
}
