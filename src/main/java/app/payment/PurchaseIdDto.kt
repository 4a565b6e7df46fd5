/*
 * Data holder for a purchase identifier, compared and hashed by its id string.
 */
package app.payment

data class PurchaseIdDto(val id: String)
