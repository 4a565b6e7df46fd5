package app.invoice

import app.dto.InvoiceDetailsDto
import app.payment.CouponRepositoryCreator
import app.payment.ErrorLogger
import app.payment.PaymentDependencies
import app.payment.PaymentExtrasMapper
import app.payment.PaymentMethodMapper
import app.payment.PaymentMethodsParserHolder
import app.payment.PaymentMethodsResponseMapper
import app.payment.PaymentParser
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import p9.PaymentWayItem
import org.json.JSONObject
import p9.RadarViewModel

/**
 * The invoice of the sheet, loaded from the payment server with the payment methods it offers and
 * its discount (read by the SDK's PaymentMethodsResponseMapper, its coupons and bonuses mapped by PaymentExtrasMapper);
 * a load that is not forced answers the invoice already loaded.
 */
class InvoiceHolder(private val invoices: InvoiceDataSource, val invoiceId: String) : AsyncStore {
    /** The invoice's coupons and bonuses as last loaded (the repository's cache), which a discount choice is checked against. */
    val coupons = CouponRepositoryCreator()
    private val current = MutableStateFlow<InvoiceDetailsDto?>(null)

    init {
        coupons.dataSource.selector = { choice ->
            kotlinx.coroutines.runBlocking {
                invoices.selectDiscount(invoiceId, choice.selectedCoupons, choice.bonusesSelectionState?.name)
                    .also { load(true).getOrThrow() }
            }
        }
    }

    override fun observe(): Flow<InvoiceDetailsDto> = current.filterNotNull()

    fun asFlow(): Flow<InvoiceDetailsDto> = observe()

    override suspend fun load(force: Boolean): Result<InvoiceDetailsDto> {
        current.value?.takeIf { !force }?.let { return Result.success(it) }
        return try {
            val invoice = invoices.getInvoice(invoiceId)
            val answer = invoices.getPaymentMethods(invoiceId)
            val extras = PaymentMethodsResponseMapper(PaymentMethodsParserHolder(PaymentParser()))(answer)
            val mapped = PaymentExtrasMapper(PaymentDependencies(PaymentMethodMapper(), coupons.discountMapper, ErrorLogger()))(extras)
            coupons.dataSource.discount = mapped.discount
            val loyalty = JSONObject(answer.jsonString).getJSONObject("body").optJSONObject("loyalty")
            val details = InvoiceDetailsDto(invoice, mapped.methods,
                loyalty?.let { RadarViewModel(if (it.isNull("visible")) null else it.getBoolean("visible")) }, null, null, extras.discount,
                mapped.discount)
            current.value = details
            Result.success(details)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    companion object {
        /** The server's method types and the ways they are. */
        val WAY_TYPES = mapOf(
            "CARD" to PaymentWayItem.Type.CARD, "SBP" to PaymentWayItem.Type.BISTRO,
            "SBOLPAY" to PaymentWayItem.Type.SBOLPAY, "TPAY" to PaymentWayItem.Type.TBANK,
            "MOBILE" to PaymentWayItem.Type.MOBILE, "WEBPAY" to PaymentWayItem.Type.WEBPAY,
        )
        val LABELS = mapOf(
            PaymentWayItem.Type.CARD to "Bank card", PaymentWayItem.Type.BISTRO to "Fast payment system (SBP)",
            PaymentWayItem.Type.SBOLPAY to "SberPay", PaymentWayItem.Type.TBANK to "T-Pay",
            PaymentWayItem.Type.MOBILE to "Mobile phone", PaymentWayItem.Type.WEBPAY to "Web",
        )
    }
}
