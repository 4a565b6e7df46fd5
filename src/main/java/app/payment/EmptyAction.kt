/*
 * A callback object that does nothing when invoked.
 */
package app.payment

internal object EmptyAction : () -> Unit {
    override fun invoke() = Unit
}
