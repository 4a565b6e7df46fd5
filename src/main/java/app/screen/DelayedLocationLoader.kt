/*
 * Starts a location load, then reposts itself on the screen's thread to repeat every 5000 ms.
 */
package app.screen

import auth.AuthState

class DelayedLocationLoader(private val authState: AuthState, private val screen: BaseScreen) : Runnable {
    override fun run() {
        authState.locationLoader.load(true, 0L, true).start()
        screen.threadController.postDelayed({ run() }, 5000L)
    }
}
