/*
 * Returns a fixed message: the view paused while long polling was inactive.
 */
package ui.deeplink

internal object PausedInactivePollingMessage : () -> String {
    override fun invoke() = "onViewPaused() LongPolling не активен"
}
