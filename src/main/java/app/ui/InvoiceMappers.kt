package app.ui

import app.dto.InvoiceDetailsDto
import app.invoice.InvoiceDetailsModel
import na.PaymentWaysWidgetHandler.PaymentWay
import p9.PaymentWayItem
import paymentmethod.PaymentMethodInfo
import result.ErrorDetails

/** The payment method info of a failure (see toPaymentMethodInfo). */
fun Throwable.toErrorInfo(): PaymentMethodInfo = toPaymentMethodInfo(this)

/** The error a result screen tells for a failure (see toErrorDetails). */
fun toErrorMessage(message: String?, throwable: Throwable?): ErrorDetails = toErrorDetails(message, throwable)

/** The way a payment method type is paid with in the payment ways widget; none for an unknown type. */
fun PaymentWayItem.Type.toPaymentWay(): PaymentWay? = PaymentWay.values().firstOrNull { it.name == name }

/** What the invoice screen shows of a loaded invoice; its number is the invoice id. */
fun InvoiceDetailsDto.toInvoiceDetailsModel(isTinyLogoVisible: Boolean) = InvoiceDetailsModel(
    invoice = invoice,
    invoiceNumber = invoice.id,
    paymentMethods = paymentMethods,
    loyaltyInfoState = loyalty,
    cardId = cardId.orEmpty(),
    cardMask = cardMask.orEmpty(),
    isTinyLogoVisible = isTinyLogoVisible,
    discount = discount,
    coupons = coupons,
)

/** The invoice of the loaded details (a screen that shows a preloader over it asks for none here). */
fun InvoiceDetailsDto.toInvoice(isPreloaderRequired: Boolean): invoice.Invoice = invoice
