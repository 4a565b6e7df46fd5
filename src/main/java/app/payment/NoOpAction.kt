/*
 * An object usable as a () -> Unit callback that does nothing when invoked.
 */
package app.payment

object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
