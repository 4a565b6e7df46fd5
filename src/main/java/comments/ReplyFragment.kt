package comments

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import commentmodel.CommentItem
import commentmodel.CommentsViewModel
import i18n.Localizer

/**
 * The card's reply box under its list (a fragment without a view of its own; attach gives it its
 * container): closed until a comment's Reply opens it for that comment; Send posts the reply.
 * Its visibility listener hears whether the card's own input stays shown (not while replying).
 */
class ReplyFragment : Fragment() {
    private var box: LinearLayout? = null
    private var editor: EditText? = null
    private var target: CommentItem? = null
    private var onVisibilityChanged: ((Boolean) -> Unit)? = null

    private val viewModel: CommentsViewModel
        get() = ViewModelProvider(requireParentFragment()).get(CommentsViewModel::class.java)

    fun attach(container: ViewGroup) {
        val context = container.context
        val box = LinearLayout(context)
        val editor = EditText(context)
        box.addView(editor, LinearLayout.LayoutParams(0, -2, 1f))
        val send = Button(context)
        send.text = Localizer.translate("Send")
        send.setOnClickListener { send() }
        box.addView(send)
        box.visibility = View.GONE
        container.addView(box)
        this.box = box
        this.editor = editor
    }

    fun setOnVisibilityChanged(listener: (Boolean) -> Unit) {
        onVisibilityChanged = listener
    }

    fun reply(item: CommentItem, hint: String) {
        target = item
        editor?.hint = hint
        box?.visibility = View.VISIBLE
        editor?.requestFocus()
        onVisibilityChanged?.invoke(false)
    }

    fun isExpanded(): Boolean = box?.visibility == View.VISIBLE

    fun close() {
        target = null
        editor?.text?.clear()
        box?.visibility = View.GONE
        onVisibilityChanged?.invoke(true)
    }

    private fun send() {
        val item = target ?: return
        val text = editor?.text?.trim()?.toString().orEmpty()
        if (text.isEmpty()) return
        viewModel.reply(item, text)
        close()
    }
}
