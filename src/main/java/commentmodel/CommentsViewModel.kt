package commentmodel

import androidx.lifecycle.ViewModel
import app.commenter.CommenterStore
import cardstate.ToastMessage
import commento.client.CommentoWebClient
import i18n.Localizer
import rs.core.event.ObservableValue
import rs.core.log
import state.SubmitStatus

/**
 * The comments of a landscape's page on the comment server: the list (each thread in order, replies
 * under the comment they answer), and what the signed-in commenter does with it: post a comment or
 * a reply, delete an own comment, block another commenter. Requests run off the main thread.
 * Without a sign-in, a post asks for one first and is sent once it succeeds.
 */
class CommentsViewModel : ViewModel() {
    private val client by lazy { CommentoWebClient() }
    private val comments = ObservableValue<List<CommentItem>>(emptyList())
    private val busy = ObservableValue(false)

    /** Loading of the list: PROGRESS, then DEFAULT or ERROR (with [loadError]). */
    val loadingStatus = ObservableValue(SubmitStatus.DEFAULT)
    val loadError = ObservableValue<String?>(null)

    /** Told whether the input box takes text (not while a request runs). */
    val editorObservers = ArrayList<(Boolean?) -> Unit>()

    private var path: String? = null
    private var domain: String? = null
    private var pending: Pair<String, String>? = null
    private var onSignInRequested: (() -> Unit)? = null
    private var onSignOutRequested: (() -> Unit)? = null
    private var onMessage: ((ToastMessage) -> Unit)? = null
    private var onStatus: ((SubmitStatus) -> Unit)? = null
    private var onReplyRequest: ((Int, CommentItem) -> Unit)? = null
    private var onEditNameRequest: ((String) -> Unit)? = null

    init {
        busy.onChange { running -> editorObservers.toList().forEach { it(!running) } }
    }

    fun comments() = comments

    fun isBusy() = busy

    fun isSignedIn() = SignInViewModel.signedIn

    fun setSignInRequestedObserver(observer: () -> Unit) {
        onSignInRequested = observer
    }

    fun setSignOutRequestedObserver(observer: () -> Unit) {
        onSignOutRequested = observer
    }

    fun setMessageObserver(observer: (ToastMessage) -> Unit) {
        onMessage = observer
    }

    fun setStatusObserver(observer: (SubmitStatus) -> Unit) {
        onStatus = observer
    }

    fun setOnReplyRequest(listener: (Int, CommentItem) -> Unit) {
        onReplyRequest = listener
    }

    fun setOnEditNameRequest(listener: (String) -> Unit) {
        onEditNameRequest = listener
    }

    /** Lists the comments of [path] (a landscape's page) on the server of [domain] (null: the default one). */
    fun load(path: String, domain: String?) {
        this.path = path
        this.domain = domain
        loadMore()
    }

    /** Loads the list again (the footer's retry). */
    fun loadMore() {
        val path = path ?: return
        loadingStatus.value = SubmitStatus.PROGRESS
        val token = CommenterStore.commenterToken ?: ANONYMOUS
        inBackground({ fetchThread(token, path, "root", 0) }) { list ->
            if (list == null) {
                loadError.value = Localizer.translate("Error")
                loadingStatus.value = SubmitStatus.ERROR
                return@inBackground
            }
            comments.value = list
            loadingStatus.value = SubmitStatus.DEFAULT
        }
    }

    /** Posts [text] as a new comment. */
    fun submit(text: String) = post(text, "root")

    /** Posts [text] as a reply to [item]. */
    fun reply(item: CommentItem, text: String) = post(text, item.hex)

    /** Sends the post that waited for a sign-in. */
    fun retry() {
        val (text, parentHex) = pending ?: return
        pending = null
        post(text, parentHex)
    }

    fun handleUserMessage(message: String) {
        onMessage?.invoke(ToastMessage(message))
    }

    fun requestReply(index: Int, item: CommentItem) {
        onReplyRequest?.invoke(index, item)
    }

    fun delete(item: CommentItem) = request({}) { token -> client.deleteComment(token, item.hex, domain)?.let { it.success to it.message } }

    fun block(item: CommentItem) = request({}) { token ->
        client.blockCommenter(token, item.author.hex, item.hex, domain)?.let { it.success to it.message }
    }

    fun signOut() {
        onSignOutRequested?.invoke()
    }

    /** The server names each commenter by account, so no name is asked for; one typed is not sent. */
    fun setName(name: String) {
        log(TAG, "setName: $name")
    }

    fun onNameInputCancel() {
        log(TAG, "name input cancelled")
    }

    /** The comment server's region is the program's; this build offers no other. */
    fun selectRegion() {
        log(TAG, "selectRegion: one region")
    }

    private fun post(text: String, parentHex: String) {
        val path = path ?: return
        if (CommenterStore.commenterToken == null) {
            pending = text to parentHex
            onSignInRequested?.invoke()
            return
        }
        onStatus?.invoke(SubmitStatus.PROGRESS)
        request({ ok -> onStatus?.invoke(if (ok) SubmitStatus.DEFAULT else SubmitStatus.ERROR) }) { token ->
            client.postComment(token, path, text, parentHex, domain)?.let { it.success to it.message }
        }
    }

    /** Runs a call of the signed-in commenter; on success the list is loaded again, else the server's message shows. */
    private fun request(done: (Boolean) -> Unit, call: (String) -> Pair<Boolean, String?>?) {
        val token = CommenterStore.commenterToken
        if (token == null) {
            onSignInRequested?.invoke()
            return
        }
        busy.value = true
        inBackground({ call(token) }) { answer ->
            busy.value = false
            val ok = answer?.first == true
            if (ok) loadMore() else onMessage?.invoke(ToastMessage(answer?.second ?: Localizer.translate("Error")))
            done(ok)
        }
    }

    private fun fetchThread(token: String, path: String, parentHex: String, depth: Int): List<CommentItem>? {
        val answer = client.fetchSubTree(token, path, parentHex, domain)
        if (answer == null || !answer.success) return null
        val result = ArrayList<CommentItem>()
        for (json in answer.comments) {
            val item = CommentItem.fromJson(json, answer.commenters, depth)
            result.add(item)
            result.addAll(fetchThread(token, path, item.hex, depth + 1) ?: return null)
        }
        return result
    }

    companion object {
        private const val TAG = "CommentsViewModel"

        /** The token of a reader who is not signed in. */
        private const val ANONYMOUS = "anonymous"
    }
}
