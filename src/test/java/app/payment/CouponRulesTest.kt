/*
 * Checks how the payment layer turns the server's discount data into coupon and bonus states, and
 * when DiscountAvailabilityCheck lets a discount choice through. Small builders fix every coupon,
 * discount and bonus field, so each assertion varies only the state string, the selected ids or
 * the available list. The mapping checks call the repository's discountMapper and a
 * BonusStateMapper directly. The availability check instead stores a mapped discount in the
 * repository's dataSource between calls, so each call is judged against the discount set just
 * before it.
 */
package app.payment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException

/** The rules of the invoice's coupons and bonuses: their selection state, and which discount choices may be made. */
@RunWith(RobolectricTestRunner::class)
class CouponRulesTest {
    private val repository = CouponRepository()

    private fun coupon(id: String, nominal: Long = 2000) =
        Coupon(id, nominal, "WELCOME", CouponInterval("2026-01-01T00:00:00.000Z", "2026-12-31T00:00:00.000Z"), "ACTIVE", null, "ALL")

    private fun discount(state: String, selected: List<String>, available: List<Coupon> = listOf(coupon("c1"), coupon("c2")), bonuses: Bonuses? = null) =
        Discount(Coupons(available, selected.map(::SelectedCoupon), state), bonuses, DiscountInfo(0, 0, 9900, 9900, 0))

    private fun bonuses(state: String, lockReason: String? = null) = Bonuses(300, state, lockReason, 50, 100, 200)

    @Test
    fun couponStateFollowsTheServersStateAndSelection() {
        val map = repository.discountMapper::map
        // With c2 selected out of c1 and c2 and the state UNLOCKED, the result allows
        // cancellation; its full list keeps the available order, with only the second entry
        // flagged as selected.
        val cancel = map(discount("UNLOCKED", listOf("c2"))).state as CouponSelectionState.CancellationAvailable
        assertEquals(listOf(CouponId("c2")), cancel.selectedCoupons.map { it.id })
        assertEquals(listOf(false, true), cancel.all.map { it.selected })
        assertTrue(map(discount("UNLOCKED", emptyList())).state is CouponSelectionState.SelectionAvailable)
        // A lowercase "locked" maps like LOCKED, so the state string is read without regard to
        // case.
        assertTrue(map(discount("locked", emptyList())).state is CouponSelectionState.SelectionUnavailable)
        assertTrue(map(discount("LOCKED", listOf("c1"))).state is CouponSelectionState.CancellationUnavailable)
        // An unrecognised state such as FROZEN gives Idle even when a coupon is selected.
        assertEquals(CouponSelectionState.Idle, map(discount("FROZEN", listOf("c1"))).state)
        // With no available coupons the result is Idle, even when the state is UNLOCKED.
        assertEquals(CouponSelectionState.Idle, map(discount("UNLOCKED", emptyList(), available = emptyList())).state)
        // A coupon of no value fails the whole discount.
        assertThrows(IllegalStateException::class.java) { map(discount("UNLOCKED", emptyList(), listOf(coupon("c1"), coupon("c2", 0)))) }
    }

    @Test
    fun bonusesFollowTheServersStateAndALockNeedsItsReason() {
        val mapper = BonusStateMapper(ErrorLogger())
        // The bonuses builder passes 300, 50, 100 and 200 around the state. Accrual carries the
        // 300 and the 100, and the lowercase state is still recognised.
        assertEquals(BonusesInfo.Accrual(null, 300, 100), mapper.map(bonuses("accrual")))
        assertEquals(BonusesInfo.Withdrawal(null, 50, 100), mapper.map(bonuses("WITHDRAWAL")))
        // The lock reason "limit" comes back uppercased as LockReason("LIMIT").
        assertEquals(BonusesInfo.WithdrawalLocked(null, 50, 100, LockReason("LIMIT")), mapper.map(bonuses("WITHDRAWAL_LOCKED", "limit")))
        // A locked state given without a lock reason is rejected with an exception rather than
        // mapped.
        assertThrows(IllegalStateException::class.java) { mapper.map(bonuses("ACCRUAL_LOCKED")) }
        assertEquals(BonusesInfo.None, mapper.map(bonuses("EXPIRED")))
        assertEquals(BonusesInfo.None, mapper.map(null))
    }

    @Test
    fun aDiscountChoiceNeedsItsPartToBeOpenToChoice() {
        val purchase = PurchaseId("p1")
        // Builds the parameters and runs the check once. A permitted choice returns normally and a
        // refused one throws RuStorePaymentException.
        fun check(coupons: List<String>?, bonuses: BonusesSelectionState?) =
            DiscountAvailabilityCheck(DiscountRepositoryHolder(repository), DiscountSelectionParams(purchase, coupons, bonuses))()
        // No discount has been stored in the repository yet, so a coupon choice is refused.
        assertThrows(RuStorePaymentException::class.java) { check(listOf("c1"), null) }
        repository.dataSource.discount = repository.discountMapper.map(discount("LOCKED", emptyList(), bonuses = bonuses("ACCRUAL")))
        assertThrows(RuStorePaymentException::class.java) { check(listOf("c1"), null) }
        // A bonus-only choice with null coupons passes even though the coupons are locked, because
        // only the part being chosen is checked.
        check(null, BonusesSelectionState.WITHDRAWAL)
        repository.dataSource.discount = repository.discountMapper.map(discount("UNLOCKED", listOf("c1"), bonuses = bonuses("ACCRUAL_LOCKED", "LIMIT")))
        // An empty coupon list passes while the coupons are unlocked.
        check(emptyList(), null)
        // Coupons are open to choice here but accrual bonuses are locked, so choosing both is
        // refused as a whole.
        assertThrows(RuStorePaymentException::class.java) { check(listOf("c1"), BonusesSelectionState.ACCRUAL) }
    }
}
