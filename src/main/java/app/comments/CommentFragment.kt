package app.comments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import commentmodel.CommentsViewModel as CommentViewModel
import commentmodel.SignInViewModel
import i18n.Localizer
import auth.AuthClientFactory
import ui.ResourceMapper
import input.EditorObservers
import cardstate.ToastMessage as MessageState
import state.SubmitStatus
import res.ViewIds

class CommentFragment : Fragment() {
    private lateinit var signInViewModel: SignInViewModel
    private lateinit var viewModel: CommentViewModel

    private var inputEnabled = true
    private lateinit var avatarView: ImageView

    private lateinit var editor: EditText
    private lateinit var send: View
    private lateinit var rootView: View

    /**
     * Null values are ignored so an unset state leaves the current enablement unchanged.
     */
    private val enableObserver: (Boolean?) -> Unit = { enabled ->
        if (enabled != null) {
            setInputEnabled(enabled)
        }
    }

    /**
     * Hides the soft keyboard.
     */
    private fun hideKeyboard() {
        // The cast throws if the fragment is detached, because a null context makes the safe call
        // yield null.
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE)
            as InputMethodManager
        imm.hideSoftInputFromWindow(editor.windowToken, 0)
    }

    /**
     * Applies the given submit status to the editor.
     *
     * @param status the current submit status
     */
    private fun applyStatus(status: SubmitStatus) {
        // PROGRESS locks the editor during a submit; ERROR unlocks it but keeps the draft so it
        // can be resent; any other status is treated as success and clears text and focus.
        when (status) {
            SubmitStatus.PROGRESS -> {
                editor.isEnabled = false
            }
            SubmitStatus.ERROR -> {
                editor.isEnabled = true
            }
            else -> {
                editor.isEnabled = true
                editor.text.clear()
                editor.clearFocus()
            }
        }
    }

    /**
     * Handles a click on the send button.
     */
    private fun onSendClick() {
        sendOrConfirm()
    }

    /**
     * Shows a transient message using the hosting activity context.
     *
     * @param host the hosting activity
     * @param message the message to render
     */
    private fun showMessage(host: FragmentActivity, message: MessageState) {
        Toast.makeText(
            host,
            message.text,
            ResourceMapper.toToastLength(message.duration)
        ).show()
    }

    /**
     * Synchronizes local input enablement with the sign-in progress state.
     *
     * @param isInProgress true when an operation is in progress
     */
    private fun onProgressChanged(isInProgress: Boolean) {
        // The observer reports progress, so input is enabled only while no sign-in operation is
        // running.
        setInputEnabled(!isInProgress)
    }

    /**
     * Forwards a non-null user message from the sign-in view model to the
     * comment view model.
     *
     * @param message optional message to forward
     */
    private fun onUserMessage(message: String?) {
        if (message == null) {
            return
        }
        viewModel.handleUserMessage(message)
    }

    /**
     * Forwards a retry request from the sign-in view model to the comment
     * view model.
     */
    private fun onRetryRequested() {
        viewModel.retry()
    }

    /**
     * Launches the given intent and returns the result to this fragment.
     *
     * @param intent the sign-in intent to launch
     * @param requestCode the request code identifying the result
     */
    private fun launchActivityForResult(intent: Intent, requestCode: Int) {
        startActivityForResult(intent, requestCode)
    }

    /**
     * Starts the sign-in flow.
     */
    private fun onSignInRequested() {
        signInViewModel.signIn()
    }

    /**
     * Starts sign-out.
     */
    private fun onSignOutRequested() {
        signInViewModel.signOut()
    }

    /**
     * Sends the comment text, or first reveals the editor when it is hidden.
     */
    private fun sendOrConfirm() {
        // A gone editor is never submitted; the click only subscribes to the editor observers, and
        // the send button stays disabled until the after-send event re-enables it and focuses the
        // editor.
        if (editor.visibility == View.GONE) {
            val observers = EditorObservers(editor)
            observers.beforeSend.subscribe { disableSend(null) }
            observers.afterSend.subscribe { onSendConfirmed(null) }
            observers.start()
        } else {
            submitComment()
        }
    }

    /**
     * Disables the send button.
     */
    private fun disableSend(value: Any?) {
        send.setEnabled(false)
    }

    /**
     * Re-enables the send button and prepares the editor for input.
     */
    private fun onSendConfirmed(value: Any?) {
        send.setEnabled(true)
        setupEditor()
    }

    /**
     * Submits the trimmed draft text to the view model.
     */
    private fun submitComment() {
        val trimmed = editor.text.trim().toString()
        // Blank or whitespace-only drafts are ignored: no keyboard hiding and no submit call.
        if (trimmed.length > 0) {
            hideKeyboard()
            viewModel.submit(trimmed)
        }
    }

    /**
     * Prepares the editor for input.
     */
    private fun setupEditor() {
        editor.requestFocus()
        showKeyboard()
        editor.setOnEditorActionListener { view, actionId, event ->
            onEditorAction(view, actionId, event)
        }
    }

    /**
     * Opens the soft keyboard for the comment editor.
     */
    private fun showKeyboard() {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as
                InputMethodManager
        imm.showSoftInput(editor, 0)
    }

    /**
     * Submits the comment when the editor reports the send action.
     */
    private fun onEditorAction(
        view: TextView,
        actionId: Int,
        event: KeyEvent?,
    ): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            submitComment()
        }
        // Returning false leaves the action unconsumed, so the default editor handling still runs
        // after a send.
        return false
    }

    /**
     * Binds view references, text interactions and view-model observers to
     * the given view.
     */
    fun onViewCreated(view: View) {
        rootView = view
        avatarView = view.findViewById(ViewIds.avatar)

        // Without a host activity the view models are never wired and send and editor stay
        // unbound; the lateinit fields then throw if later used.
        val host = getActivity() ?: return
        signInViewModel.init(AuthClientFactory.get().create(host))
        signInViewModel.setErrorObserver { message, duration ->
            Toast.makeText(host, message, duration).show()
        }
        signInViewModel.setEnabledObserver { enabled ->
            onProgressChanged(enabled)
        }
        signInViewModel.setUserMessageObserver { redirectMessage ->
            onUserMessage(redirectMessage)
        }
        signInViewModel.setRetryHandler { onRetryRequested() }
        signInViewModel.setLaunchHandler { intent, requestCode ->
            launchActivityForResult(intent, requestCode)
        }

        viewModel.setSignInRequestedObserver { onSignInRequested() }
        viewModel.setSignOutRequestedObserver { onSignOutRequested() }
        viewModel.setMessageObserver { message ->
            showMessage(host, message)
        }
        viewModel.setStatusObserver { status ->
            applyStatus(status)
        }
        // This observer is removed in onDestroyView; the comment view model lives with the parent
        // fragment and would otherwise keep calling into a destroyed view.
        viewModel.editorObservers.add(enableObserver)

        // Send starts disabled because the editor starts empty; the text watcher turns it on.
        send = view.findViewById(ViewIds.send)
        send.setOnClickListener { onSendClick() }
        send.isEnabled = false

        editor = view.findViewById(ViewIds.editor)
        editor.hint = Localizer.get("Add a comment")
        editor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) = Unit

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) {
                if (s == null) {
                    return
                }
                // Send tracks whether the trimmed text is non-empty; text of only spaces keeps it
                // disabled, matching the check in submitComment.
                send.isEnabled = s.trim().length > 0
            }

            override fun afterTextChanged(s: Editable?) = Unit
        })
    }

    /**
     * Enables or disables the editor and the send button.
     *
     * @param enabled true if the controls should be active
     */
    fun setInputEnabled(enabled: Boolean) {
        // Send is enabled only when input is enabled and the draft has non-whitespace text, so
        // re-enabling with an empty or blank draft keeps send off.
        val signedIn = enabled && editor.text.trim().length > 0
        send.isEnabled = signedIn
        editor.isEnabled = enabled
        inputEnabled = enabled
    }

    /**
     * Forwards an activity result to the sign-in view model.
     *
     * @param requestCode the request code
     * @param resultCode the result code
     * @param data the result intent
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result the sign-in view model claims is consumed here; others fall through to the
        // default handling.
        if (signInViewModel.handleActivityResult(requestCode, resultCode, data)) {
            return
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Obtains the shared view models before the fragment view hierarchy is
     * created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = requireActivity()
        // The comment view model is scoped to the parent fragment and the sign-in view model to
        // the activity, so sibling fragments share them; requireParentFragment throws when this
        // fragment has no parent fragment.
        val viewModels = ViewModelProvider(requireParentFragment())
        viewModel = viewModels.get(CommentViewModel::class.java)
        signInViewModel = ViewModelProvider(activity).get(SignInViewModel::class.java)
    }

    /**
     * Clears the sign-in view model and removes the registered enable observer.
     */
    override fun onDestroyView() {
        // Clearing first drops the callbacks that capture this fragment and its host activity.
        signInViewModel.clear()
        viewModel.editorObservers.remove(enableObserver)
        super.onDestroyView()
    }

    companion object

    /** Binds the input box of a view that its parent holds (the card's comments heading). */
    fun attach(view: View) = onViewCreated(view)
}
