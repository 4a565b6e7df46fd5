package app.payment

import java.util.Date

/*
 * The coupon and bonus models that the discount mappers (CouponsBonusesMapper, BonusStateMapper)
 * and the discount checks (DiscountAvailabilityCheck) read and build, written from those files with
 * only the members they use. The server's discount (Discount, Coupons, Coupon, Bonuses) is read
 * under the names these files give its fields.
 */

/** The coupons of a discount as the coupons mapper reads them: offered, selected and their state. */
typealias CouponsAvail = Coupons

val Coupons.coupons get() = available
val Coupons.selectedCoupons get() = selected
val Coupons.status get() = state

val Coupon.amount get() = nominal
val Coupon.period get() = couponInterval
val Coupon.resolutionReason get() = resolution
/** The coupon's text as the user knows it (the server's short description). */
val Coupon.code get() = shortDescription
val CouponInterval.start get() = startDate
val CouponInterval.end get() = endDate

/** A coupon's status as the server gives it, with the reason given for it (if any). */
data class CouponStatus(val status: String, val resolution: String?)

class CouponStatusMapper {
    fun map(status: String, resolution: String?) = CouponStatus(status, resolution)
}

class CouponSegmentMapper {
    fun map(segment: String) = CouponSegment(segment)
}

/** What the coupons mapper reads a coupon's dates, status and segment with. */
class CouponsMapper internal constructor(
    internal val dateParser: DateParser = DateParser,
    val couponStatusMapper: CouponStatusMapper = CouponStatusMapper(),
    val couponSegmentMapper: CouponSegmentMapper = CouponSegmentMapper(),
)

/** A coupon the user has selected (its id). */
data class Bonus(val id: String?)

/** The bonus mapper as the discount mapper calls it. */
typealias BonusesMapper = BonusStateMapper

/** The limits of the payment; the server's summary gives none of them. */
data class Limits(val dailyLimit: Long?, val monthlyLimit: Long?, val totalLimit: Long?, val minAmount: Long?, val maxAmount: Long?)

/** The discount as the sheet uses it: the coupons' selection state, the bonuses and the limits. */
data class CouponsResult(val state: CouponSelectionState, val bonusesInfo: BonusesInfo, val limits: Limits) {
    val couponSelectionState get() = state
}

/**
 * The bonuses of an invoice: none, to be earned (accrual: the user may choose to pay with them),
 * spent (withdrawal: the choice may be cancelled), or locked for a reason.
 */
sealed interface BonusesInfo {
    object None : BonusesInfo

    /** Bonuses that the user may choose to pay with. */
    sealed interface SelectionAvailable : BonusesInfo

    /** Bonuses that pay for the invoice, whose choice the user may cancel. */
    sealed interface CancellationAvailable : BonusesInfo

    data class Accrual(val id: String?, val available: Int, val spent: Int) : SelectionAvailable
    data class Withdrawal(val id: String?, val earned: Int, val spent: Int) : CancellationAvailable
    data class AccrualLocked(val id: String?, val total: Int, val available: Int, val lockReason: LockReason) : BonusesInfo
    data class WithdrawalLocked(val id: String?, val total: Int, val available: Int, val lockReason: LockReason) : BonusesInfo
}

/** Why the bonuses are locked, as the server names it. */
@JvmInline
value class LockReason(val value: String) {
    companion object {
        fun valueOf(name: String) = LockReason(name)
    }
}

/** The server's bonuses carry no id of their own. */
val Bonuses.id: String? get() = null
/** Bonuses that paying earns. */
val Bonuses.earned get() = accrualAmount
/** Bonuses that pay for the invoice. */
val Bonuses.spent get() = withdrawAmount
val Bonuses.available get() = availableBonuses

/** Logs a non-fatal error under a tag, as the bonus mapper calls it. */
@Suppress("UNUSED_PARAMETER")
fun logging.Log.e(tag: String, e: Throwable) = error(e)

/** The coupon's row as the sheet shows it: its amount, text and dates. */
fun Coupon.toUiModel(selected: Boolean) = CouponUiModel(CouponId(id), "${nominal / 100}.${"%02d".format(nominal % 100)}",
    shortDescription, "${couponInterval.startDate.take(10)} - ${couponInterval.endDate.take(10)}", CouponSegment(segment), selected)

/** The rows of the coupons offered, those of [selected] marked. */
fun List<Coupon>.toUiModels(selected: List<Bonus>) = map { c -> c.toUiModel(selected.any { it.id == c.id }) }

/** Writes a date the way the server does (DateParser reads it back). */
internal fun formatServerDate(date: Date): String =
    java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.ROOT).apply {
        timeZone = java.util.TimeZone.getTimeZone("UTC")
    }.format(date)

/** A repository over an empty cache, the discount deserializer and the discount mapper, as CouponRepositoryCreator builds it. */
fun CouponRepository() = CouponRepository(CouponCachedDataSource(),
    ResponseHandler(DiscountDeserializer(CouponsDeserializer(), BonusesDeserializer(), DiscountInfoDeserializer())),
    CouponsBonusesMapper(CouponsMapper(), BonusStateMapper(ErrorLogger())))

/** Logs a non-fatal warning, as the extras mapper calls it. */
fun ErrorLogger.w(throwable: Throwable) = error(throwable)

/** The payment methods answer as the extras mapper reads it. */
val PaymentExtrasResponseDto.methods get() = paymentMethodsInfo
val PaymentMethodsInfo.items get() = availablePaymentMethods
val PaymentMethodsInfo.defaultMethod get() = selectedPaymentMethod

/** The payment methods the sheet offers, the one chosen before, and the invoice's coupons and bonuses. */
data class PaymentExtras(
    val methods: List<app.dto.PaymentMethod>,
    val defaultMethod: app.dto.PaymentMethod?,
    val discount: CouponsResult?,
)
