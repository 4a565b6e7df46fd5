/*
 * A preference row holding a text and a button, where only the button reacts to taps, through the
 * onButtonClick lambda. The text and button label are kept in fields and copied into the views
 * each time a holder is bound. The setters also update the most recently bound views directly.
 */
package yo.host.ui.options

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import yo.app.R

class AlertPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Preference(context, attrs, 0) {
    private var buttonText: CharSequence = "[Button]"
    private var buttonView: TextView? = null
    var onButtonClick: (() -> Unit)? = null
    private var text: CharSequence = "[Text]"
    /**
     * Views from the most recent bind; before onBindViewHolder has run they are null, and the
     * setters then only store the value.
     */
    private var titleView: TextView? = null

    private fun onButtonClicked(preference: AlertPreference, view: View) {
        preference.onButtonClick?.invoke()
    }

    fun setButtonText(value: CharSequence) {
        buttonText = value
        buttonView?.text = value
    }

    fun setText(value: CharSequence) {
        text = value
        titleView?.text = value
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val itemView = holder.itemView
        val titleView = itemView.findViewById<TextView>(R.id.text)
        titleView.text = this.text
        this.titleView = titleView
        val buttonView = itemView.findViewById<TextView>(R.id.button)
        buttonView.text = this.buttonText
        // onButtonClick is read at click time, so a lambda assigned after binding is still used;
        // when it is null the click does nothing.
        buttonView.setOnClickListener { view -> onButtonClicked(this, view) }
        this.buttonView = buttonView
        // The row itself takes no taps, which leaves the button as the only target.
        itemView.isClickable = false
    }
}
