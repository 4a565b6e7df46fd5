/*
 * Builds and binds one comment row in a RecyclerView. createViewHolder makes a Holder laid out
 * entirely in code, and bind fills it from the CommentItem and wires its buttons to the
 * CommentsViewModel. The bound holder is remembered so viewHolder() can return it, and it is null
 * until bind first runs. The reply button passes this item's index with the comment, so the model
 * knows which list position asked.
 */
package app.events

import android.content.Context
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import adapter.AdapterItem
import adapter.ItemAdapter
import commentmodel.CommentItem
import commentmodel.CommentsViewModel
import i18n.Localizer

/**
 * A comment's row in the card's list: author, text, and what can be done with it: reply, delete
 * (the commenter's own) or block its author (another's). Replies are indented by their depth.
 */
class CommentsAdapterItem(private val index: Int, val comment: CommentItem, private val model: CommentsViewModel) : ItemAdapter.Item, AdapterItem {
    /**
     * Set in bind and never cleared here.
     */
    private var holder: Holder? = null

    fun id(): String = comment.hex

    fun stableKey(): String = comment.hex

    fun viewHolder(): RecyclerView.ViewHolder? = holder

    /**
     * A single row type, so every item can reuse any recycled Holder.
     */
    override val viewType: Int = 0

    override fun createViewHolder(parent: ViewGroup): RecyclerView.ViewHolder = Holder(parent.context)

    override fun bind(holder: RecyclerView.ViewHolder) {
        val row = holder as Holder
        this.holder = row
        val density = row.itemView.resources.displayMetrics.density
        // Left padding grows 24 dp per reply level from 16 dp; depth 2 at density 2.0 gives (16 +
        // 48) * 2 = 128 px. Top padding is 8 dp, right 16 dp, bottom 0.
        row.itemView.setPadding(((16 + 24 * comment.depth) * density).toInt(), (8 * density).toInt(), (16 * density).toInt(), 0)
        row.author.text = comment.author.name
        row.text.text = comment.text
        // Listeners are replaced on every bind, so a recycled row acts on the item bound last.
        row.reply.setOnClickListener { model.requestReply(index, comment) }
        // Own comments get Delete and others' get Block, matching the branch in the click listener
        // below.
        row.action.text = Localizer.translate(if (comment.isOwn) "Delete" else "Block")
        row.action.setOnClickListener { if (comment.isOwn) model.delete(comment) else model.block(comment) }
    }

    class Holder(context: Context) : RecyclerView.ViewHolder(LinearLayout(context)) {
        val author = TextView(context)
        val text = TextView(context)
        val reply = Button(context)
        val action = Button(context)

        init {
            val layout = itemView as LinearLayout
            layout.orientation = LinearLayout.VERTICAL
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, content height.
            layout.layoutParams = RecyclerView.LayoutParams(-1, -2)
            author.setTypeface(null, android.graphics.Typeface.BOLD)
            layout.addView(author)
            layout.addView(text)
            val buttons = LinearLayout(context)
            // Only the reply label is fixed here; the action label depends on the comment and is
            // set in bind.
            reply.text = Localizer.translate("Reply")
            buttons.addView(reply)
            buttons.addView(action)
            layout.addView(buttons)
        }
    }
}
