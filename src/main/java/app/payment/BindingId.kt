/*
 * Wraps a binding's string id in a serializable value type with value equality.
 */
package app.payment

import java.io.Serializable

internal data class BindingId(val value: String) : Serializable
