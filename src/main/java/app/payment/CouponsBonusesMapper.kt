/*
 * Turns a discount snapshot into a coupon selection state, bonus info and limits. Coupon dates,
 * statuses and segments go through the mappers held by the coupons mapper, bonuses go to the
 * bonuses mapper, and limits are copied field by field.
 */
package app.payment

import java.util.Date

/**
 * Maps a {@link Discount} snapshot to a {@link CouponsResult}.
 */
class CouponsBonusesMapper(
    private val couponsMapper: CouponsMapper,
    private val bonusesMapper: BonusesMapper,
) {

    fun map(dto: Discount): CouponsResult {
        val couponsAvail: CouponsAvail? = dto.coupons
        // Null when the snapshot has no coupons block or no coupon list. A coupon with a blank id
        // or a non-positive amount makes check throw IllegalStateException, so the whole map call
        // fails instead of skipping that coupon.
        val availableCoupons: List<Coupon>? =
            couponsAvail?.coupons?.map { coupon ->
                val id: String = coupon.id
                val resolvedId: String = id.also { check(it.isNotBlank()) }
                val amount: Long = coupon.amount
                val resolvedAmount: Long = amount.also { check(it > 0L) }
                val start: Date = couponsMapper.dateParser.parse(coupon.period.start)
                val end: Date = couponsMapper.dateParser.parse(coupon.period.end)
                val status: CouponStatus =
                    couponsMapper.couponStatusMapper.map(coupon.status, coupon.resolutionReason)
                val code: String = coupon.code
                val segment: CouponSegment =
                    couponsMapper.couponSegmentMapper.map(coupon.segment)
                Coupon(
                    id = resolvedId,
                    amount = resolvedAmount,
                    start = start,
                    end = end,
                    status = status,
                    code = code,
                    segment = segment,
                )
            }
        // Null when there is no selected list, which the state choice below treats as idle even
        // when coupons exist.
        val selectedList: List<Bonus>? =
            couponsAvail?.selectedCoupons?.map { sc ->
                val bonusId: String? = sc.id
                Bonus(id = bonusId)
            }
        val couponsStatus: String? = couponsAvail?.status
        // Branches are tried in order, and status matching ignores case. Example: status "locked"
        // with one selected coupon gives CancellationUnavailable, while "UNLOCKED" with none gives
        // SelectionAvailable.
        val couponsState: CouponSelectionState = when {
            availableCoupons == null || availableCoupons.isEmpty() ||
                selectedList == null -> CouponSelectionState.Idle
            couponsStatus.equals("LOCKED", true) &&
                selectedList.isEmpty() ->
                CouponSelectionState.SelectionUnavailable(availableCoupons)
            couponsStatus.equals("LOCKED", true) &&
                selectedList.isNotEmpty() ->
                CouponSelectionState.CancellationUnavailable(availableCoupons, selectedList)
            couponsStatus.equals("UNLOCKED", true) &&
                selectedList.isEmpty() ->
                CouponSelectionState.SelectionAvailable(availableCoupons)
            // A null or unknown status ends here as idle. Only an unlocked status with a non-empty
            // selection gets past this to CancellationAvailable.
            !couponsStatus.equals("UNLOCKED", true) ||
                selectedList.isEmpty() -> CouponSelectionState.Idle
            else -> CouponSelectionState.CancellationAvailable(availableCoupons, selectedList)
        }
        val bonuses: BonusesInfo = bonusesMapper.map(dto.bonuses)
        val discountInfo = dto.discountInfo
        val limits: Limits = Limits(
            dailyLimit = discountInfo.dailyLimit,
            monthlyLimit = discountInfo.monthlyLimit,
            totalLimit = discountInfo.totalLimit,
            minAmount = discountInfo.minAmount,
            maxAmount = discountInfo.maxAmount,
        )
        return CouponsResult(state = couponsState, bonusesInfo = bonuses, limits = limits)
    }
}
