/*
 * Returns a fixed message: the view paused during active long polling and switches to manual
 * refresh.
 */
package ui.deeplink

internal object PausedManualRefreshMessage : () -> String {
    override fun invoke() = "onViewPaused() LongPolling активен - недожидаемся и переходим на ручное обновление"
}
