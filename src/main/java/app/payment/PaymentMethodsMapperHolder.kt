/*
 * Wraps the payment method deserializer so it can be passed as one dependency.
 */
package app.payment

class PaymentMethodsMapperHolder(
    val paymentMethodDeserializer: PaymentMethodDeserializer,
)
