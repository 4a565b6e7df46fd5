/*
 * Bundles the payment method mapper, discount response mapper and non-fatal error logger into one
 * object.
 */
package app.payment

import app.payment.CouponsBonusesMapper
import app.payment.ErrorLogger
import app.payment.PaymentMethodMapper

class PaymentDependencies(
    val paymentMethodMapper: PaymentMethodMapper,
    val discountResponseMapper: CouponsBonusesMapper,
    val nonFatalExceptionLogger: ErrorLogger,
)
