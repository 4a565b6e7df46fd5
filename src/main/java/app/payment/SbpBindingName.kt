/*
 * Wraps a binding name string in its own type with value equality.
 */
package app.payment

data class SbpBindingName(
    val value: String,
)
