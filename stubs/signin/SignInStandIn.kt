/*
 * Stand-in for the sign-in service (the account sign-in that gives the comment server its commenter
 * token), which cannot be had here. It signs nobody in: a sign-in ends with no account, unless a
 * test's own call to signInNext named the token that the next sign-in gives.
 */
package signin

import auth.AuthClient

class SignInStandIn : AuthClient {
    override fun onActivityStart() {}

    override fun signIn(onResult: (String?) -> Unit) {
        val token = next
        next = null
        onResult(token)
    }

    override fun signOut() {}

    companion object {
        private var next: String? = null

        /** For a test: the next sign-in gives [token]. */
        fun signInNext(token: String) {
            next = token
        }
    }
}
