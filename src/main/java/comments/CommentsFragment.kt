package comments

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.comments.CommentsAdapter
import app.events.CommentsAdapterItem
import commentmodel.CommentItem
import commentmodel.CommentsViewModel
import state.SubmitStatus

/**
 * The landscape card's comment list (a fragment without a view of its own): loads the comments of
 * the card's page into the card's list and reports the loading to the card's footer. The view
 * model is the card's, so the input box and the list share it.
 */
class CommentsFragment : Fragment() {
    private lateinit var viewModel: CommentsViewModel
    private var adapter: CommentsAdapter? = null
    private var list: RecyclerView? = null
    private var onLoadingStatus: ((SubmitStatus) -> Unit)? = null
    private var onError: ((String?) -> Unit)? = null
    private val listObserver: (List<CommentItem>) -> Unit = { show(it) }
    private val errorObserver: (String?) -> Unit = { onError?.invoke(it) }
    private val statusObserver: (SubmitStatus) -> Unit = { onLoadingStatus?.invoke(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireParentFragment()).get(CommentsViewModel::class.java)
        viewModel.loadError.onChange(errorObserver)
        viewModel.loadingStatus.onChange(statusObserver)
        viewModel.comments().onChange(listObserver)
        val args = requireArguments()
        viewModel.load(checkNotNull(args.getString(ARG_PATH)), args.getString(ARG_DOMAIN))
    }

    /** The listener hears the current status at once, then each change. */
    fun setOnLoadingStatus(listener: (SubmitStatus) -> Unit) {
        onLoadingStatus = listener
        listener(viewModel.loadingStatus.value)
    }

    fun setOnError(listener: (String?) -> Unit) {
        onError = listener
    }

    /** Shows the comments in [adapter], a part of [list]'s adapter. */
    fun attach(list: RecyclerView, adapter: CommentsAdapter) {
        this.adapter = adapter
        this.list = list
        show(viewModel.comments().value)
    }

    override fun onDestroy() {
        viewModel.comments().removeListener(listObserver)
        viewModel.loadError.removeListener(errorObserver)
        viewModel.loadingStatus.removeListener(statusObserver)
        super.onDestroy()
    }

    /** The list takes no changes while it lays itself out: they wait until it has. */
    private fun show(comments: List<CommentItem>) {
        val adapter = adapter ?: return
        val items = comments.mapIndexed { i, item -> CommentsAdapterItem(i, item, viewModel) }
        if (list?.isComputingLayout == true) list?.post { adapter.setItems(items) } else adapter.setItems(items)
    }

    companion object {
        private const val ARG_PATH = "path"
        private const val ARG_DOMAIN = "domain"

        /** The comments of page [commentsId]; the list opens at its top, also for a link to one comment ([commentHex]). */
        fun newInstance(commentsId: String, commentHex: String?, domain: String?): CommentsFragment {
            val fragment = CommentsFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_PATH, commentsId)
                putString(ARG_DOMAIN, domain)
            }
            return fragment
        }
    }
}
