/*
 * Bundles an ErrorModule and an InstallIdClientHolder into one constructor argument.
 */
package app.payment

internal class PaymentRequestDependencies(
	val requestFactory: ErrorModule,
	val installationIdProvider: InstallIdClientHolder
)
