/*
 * Holds a Repository and exposes it as the read-only repository property.
 */
package app.payment

internal class PaymentRepositoryHolder(val repository: Repository)
