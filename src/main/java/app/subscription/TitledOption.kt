/*
 * Immutable record of an order number, a title and a description.
 */
package app.subscription

class TitledOption(
    val order: Int,
    val title: String,
    val description: String
)
