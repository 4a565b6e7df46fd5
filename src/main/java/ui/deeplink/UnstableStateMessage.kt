/*
 * Supplies the warning text that resolveDeeplink logs for an unknown deeplink action.
 */
package ui.deeplink

internal object UnstableStateMessage : () -> String {
    override fun invoke() = "Библиотека находится в неконсистентном состоянии"
}
