package auth

import android.app.Activity
import signin.SignInStandIn

/**
 * Holds the sign-in client of the program, null while none is set up. Host activities tell it of
 * each activity start.
 */
object AuthClientFactory {
    var client: AuthClient? = null

    fun get(): AuthClientFactory = this

    /** The sign-in client for an activity's screens (the sign-in service's stand-in here). */
    fun create(activity: Activity): AuthClient = SignInStandIn().also { client = it }
}

interface AuthClient {
    fun onActivityStart()

    /** Signs the user in: [onResult] gets the commenter token, or null when nobody signed in. */
    fun signIn(onResult: (String?) -> Unit)

    fun signOut()
}
