/*
 * Binds the error footer: it hides the progress view, sets the localized retry label, wires clicks
 * to retryListener, and shows the message view only when message is non-null. The adapter
 * reassigns message and retryListener before each bind.
 */
package cover

import android.view.View
import android.widget.Button
import android.widget.TextView
import i18n.Localizer
import viewutils.ViewUtils
import vc.ViewIds

class RetryViewHolder(
    itemView: View,
    var message: String?,
    var retryListener: OnRetryListener?
) : FooterViewHolder(itemView) {
    fun interface OnRetryListener {
        fun onRetry()
    }

    private fun onRetryClicked(view: View) {
        // With a null listener, a click does nothing.
        retryListener?.onRetry()
    }

    override fun bind() {
        val progressView: View = itemView.findViewById(ViewIds.progress)
        ViewUtils.setVisible(progressView, false)
        val retryButton = itemView.findViewById<Button>(ViewIds.retry_button)
        retryButton.text = Localizer.get("Retry")
        retryButton.setOnClickListener { onRetryClicked(it) }
        val messageView = itemView.findViewById<TextView>(ViewIds.message)
        ViewUtils.setVisible(messageView, message != null)
        // When message is null, the old text is left in place, but the view is hidden.
        message?.let { messageView.text = it }
    }
}
