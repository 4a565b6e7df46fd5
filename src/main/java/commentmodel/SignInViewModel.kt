package commentmodel

import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.ViewModel
import app.commenter.CommenterStore
import auth.AuthClient
import commento.client.CommentoWebClient
import i18n.Localizer
import rs.core.event.ObservableValue

/**
 * Signs the user in to the comment server through the program's sign-in client, and out. The
 * sign-in gives a commenter token; the server tells whose it is. The token and id are kept in
 * CommenterStore; [signedIn] follows them.
 */
class SignInViewModel : ViewModel() {
    private var client: AuthClient? = null
    private var onError: ((String, Int) -> Unit)? = null
    private var onInProgress: ((Boolean) -> Unit)? = null
    private var onUserMessage: ((String?) -> Unit)? = null
    private var onRetry: (() -> Unit)? = null
    private var onLaunch: ((Intent, Int) -> Unit)? = null
    private var onSignInProgress: ((Boolean) -> Unit)? = null

    fun init(client: AuthClient) {
        this.client = client
    }

    fun setErrorObserver(observer: (String, Int) -> Unit) {
        onError = observer
    }

    /** Told true while a sign-in runs. */
    fun setEnabledObserver(observer: (Boolean) -> Unit) {
        onInProgress = observer
    }

    fun setUserMessageObserver(observer: (String?) -> Unit) {
        onUserMessage = observer
    }

    /** Called once a sign-in succeeds, so the action that asked for it runs again. */
    fun setRetryHandler(handler: () -> Unit) {
        onRetry = handler
    }

    fun setLaunchHandler(handler: (Intent, Int) -> Unit) {
        onLaunch = handler
    }

    fun setOnSignInProgress(observer: (Boolean) -> Unit) {
        onSignInProgress = observer
    }

    fun signIn() {
        val client = client ?: return fail()
        setProgress(true)
        client.signIn { token ->
            if (token == null) {
                setProgress(false)
                fail()
                return@signIn
            }
            inBackground({ CommentoWebClient().fetchSelf(token) }) { self ->
                setProgress(false)
                if (self == null || !self.success) return@inBackground fail()
                CommenterStore.commenterToken = token
                CommenterStore.commenterHex = self.commenterHex
                signedIn.value = true
                onUserMessage?.invoke(Localizer.format("Signed in as {0}", self.name))
                onRetry?.invoke()
            }
        }
    }

    fun signOut() {
        client?.signOut()
        CommenterStore.commenterToken = null
        CommenterStore.commenterHex = null
        signedIn.value = false
    }

    /** The sign-in client opens no screen of its own here, so no result is its. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    /** Drops the input box's observers. */
    fun clear() {
        onError = null
        onInProgress = null
        onUserMessage = null
        onRetry = null
        onLaunch = null
    }

    /** Drops the card's observer. */
    fun release() {
        onSignInProgress = null
    }

    private fun setProgress(running: Boolean) {
        onInProgress?.invoke(running)
        onSignInProgress?.invoke(running)
    }

    private fun fail() {
        onError?.invoke(Localizer.translate("Sign in failed"), Toast.LENGTH_SHORT)
    }

    companion object {
        /** True while a commenter is signed in. */
        val signedIn by lazy { ObservableValue(CommenterStore.commenterToken != null) }
    }
}
