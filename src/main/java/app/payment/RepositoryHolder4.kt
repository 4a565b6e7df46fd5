/*
 * Carries one PaymentRepository, exposed read-only as repository.
 */
package app.payment

internal class RepositoryHolder4(val repository: PaymentRepository)
