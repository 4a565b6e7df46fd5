package auth

/**
 * Holds the sign-in client of the program, null while none is set up. Host activities tell it of
 * each activity start.
 */
object AuthClientFactory {
    var client: AuthClient? = null
}

interface AuthClient {
    fun onActivityStart()
}
