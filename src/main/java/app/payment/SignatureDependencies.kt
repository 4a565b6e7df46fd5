/*
 * Groups a signature factory, a signature deserializer and a non-fatal error logger as one
 * argument.
 */
package app.payment

internal class SignatureDependencies(
	val signatureFactory: SignatureFactory,
	val signatureDeserializer: SignatureDeserializer,
	val nonFatalExceptionLogger: ErrorLogger
)
