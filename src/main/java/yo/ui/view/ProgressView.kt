/*
 * Stacks a spinner over a line of text; setCancelable decides whether a tap hides the whole view.
 */
package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** A progress spinner with an optional text; a cancelable one closes when tapped. */
class ProgressView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val text = TextView(context)

    init {
        orientation = VERTICAL
        addView(ProgressBar(context))
        addView(text)
    }

    fun setText(value: CharSequence?) {
        text.text = value
    }

    fun setCancelable(cancelable: Boolean) {
        // When cancelable, a tap sets the view GONE; otherwise the click listener is removed.
        setOnClickListener(if (cancelable) OnClickListener { visibility = GONE } else null)
        // The view stays clickable either way, so taps end here and don't reach the views beneath
        // it.
        isClickable = true
    }
}
