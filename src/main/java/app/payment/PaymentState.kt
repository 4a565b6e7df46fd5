/*
 * Models the payment session as one of three variants that share a base URL, a pay token and a
 * sandbox flag: Web adds a user and an auth URL, Authorized an untyped config map, and Anonymous
 * nothing. Each variant also implements its own sealed marker interface, so a match on either
 * stays exhaustive.
 */
package app.payment

import ru.rustore.sdk.pay.model.Url

sealed interface PaymentState {

	val paymentBaseUrl: String
	val sandboxEnabled: Boolean
	val payToken: String

	data class Web(
		override val paymentBaseUrl: String,
		override val payToken: String,
		override val sandboxEnabled: Boolean,
		val user: User,
		val authUrl: Url
	) : WebPayment

	data class Authorized(
		override val paymentBaseUrl: String,
		override val payToken: String,
		override val sandboxEnabled: Boolean,
		val config: Map<*, *>
	) : AuthorizedPayment

	data class Anonymous(
		override val paymentBaseUrl: String,
		override val payToken: String,
		override val sandboxEnabled: Boolean
	) : AnonymousPayment

	/* The three kinds of payment state as the session mapper names them. */
	sealed interface WebPayment : PaymentState
	sealed interface AuthorizedPayment : PaymentState
	sealed interface AnonymousPayment : PaymentState
}
