/*
 * A reusable no-op action that does nothing when invoked.
 */
package app.legal

internal object EmptyUnitAction : () -> Unit {
    override fun invoke() = Unit
}
