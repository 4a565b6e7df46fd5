/*
 * Drives the discount choice flows on Robolectric's main looper: DiscountSelectionFeature
 * unselects a coupon, DiscountSelector applies a bonus choice, and PaymentFlow with
 * CouponStatusChangeReference handles a coupon tap. All three share one CouponRepository. Its
 * dataSource holds the current discount and a selector lambda, which each test swaps to record the
 * sent DiscountSelectionParams, answer with JSON or throw. Sheet states and errors are gathered
 * into lists through callbacks. Because the server answer arrives asynchronously, settle idles the
 * looper until a condition holds, and the assertions read the lists only after that.
 */
package app.payment

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.PurchaseId
import java.io.IOException

/**
 * The discount choice's rules: when a selected coupon may be unselected, what is sent, and what a refusal restores;
 * a bonus choice sends the coupons selected with it, and the sheet shows the bonuses answered; a coupon's tap is
 * refused while locked or processing, shows the choice the server answers, and goes back on a refusal.
 */
@RunWith(RobolectricTestRunner::class)
class DiscountChoiceRulesTest {
    private val repository = CouponRepository()
    private val analytics = PaySheetAnalytics()
    private val feature = DiscountSelectionFeature(DiscountRepositoryHolder(repository), DiscountSelectionParamsFactory(), analytics)
    private val coupon = CouponUiModel(CouponId("c1"), "20.00", "WELCOME", "", CouponSegment("ALL"), true)
    /**
     * Coupon c1 is selected alone (multiple is false) and bonuses are accruing; unselected differs
     * only in its discount selection.
     */
    private val selected = SheetState.Invoice(PurchaseInfo(InvoiceId("inv-1"), PurchaseId("inv-1"), ProductType.SUBSCRIPTION),
        DiscountSelection.Selected(coupon, multiple = false, isExpanded = true), BonusesSelectionState.ACCRUAL)
    private val unselected = selected.copy(discountSelection = DiscountSelection.Unselected(true))
    private val states = mutableListOf<SheetState>()
    private val errors = mutableListOf<PaySheetError>()

    private val sent = mutableListOf<DiscountSelectionParams>()

    /** Runs the main thread until [done]. */
    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // Each pass idles the main looper, then sleeps 5 ms so work posted from another thread can
        // reach it. After 5000 ms the loop simply ends without failing, leaving the assertions
        // that follow to show the timeout.
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    }

    /** Taps the selected coupon, then runs the main thread until [done]. */
    private fun unselect(state: SheetState, done: () -> Boolean = { true }) {
        // The callbacks collect emitted sheet states and errors; the third callback is ignored.
        feature.handleState(state, { states += it }, { errors += it }, {})
        // With the default condition the loop body never runs, so any refusal checked after this
        // call must already have been reported inside handleState.
        settle(done)
    }

    /** The invoice's discount: coupons c1 and c2, [selected] chosen, bonuses to earn. */
    private fun loadDiscount(selected: String = "c1") {
        val interval = CouponInterval("2026-01-01T00:00:00.000Z", "2026-12-31T00:00:00.000Z")
        val available = listOf("c1", "c2").map { Coupon(it, 2000, "WELCOME", interval, "ACTIVE", null, "ALL") }
        // The summary is consistent with the coupon: a full price of 9900, less a 2000 coupon
        // discount, gives 7900 to pay.
        repository.dataSource.discount = repository.discountMapper.map(Discount(Coupons(available, listOf(SelectedCoupon(selected)), "UNLOCKED"),
            Bonuses(300, "ACCRUAL", null, 50, 100, 200), DiscountInfo(2000, 0, 9900, 7900, 2000)))
    }

    @Test
    fun aSelectedCouponIsUnselectedUnlessLockedOrLoadingAndComesBackWhenRefused() {
        // Several coupons locked together, or a request running: refused, the state unchanged.
        unselect(selected.copy(discountSelection = DiscountSelection.Selected(coupon, multiple = true, isExpanded = true)))
        unselect(selected.copy(isLoading = true))
        // Both taps were refused with CouponUnselectLockedError and emitted no state.
        assertEquals(emptyList<SheetState>() to listOf(CouponUnselectLockedError, CouponUnselectLockedError), states to errors)

        // Unselected at once, sent with no coupons; once the server takes it, the deselect is reported.
        loadDiscount()
        // The selector records each request and answers with an empty JSON object.
        repository.dataSource.selector = { sent += it; JSONObject() }
        // The wait is on analytics rather than states, because the deselect event is reported only
        // after the server answers.
        unselect(selected) { analytics.events.isNotEmpty() }
        assertEquals(listOf(unselected), states)
        // The request carries the purchase id, no coupons and the bonus choice kept as ACCRUAL.
        assertEquals(listOf(DiscountSelectionParams(PurchaseId("inv-1"), emptyList(), BonusesSelectionState.ACCRUAL)), sent)
        // The event names the coupon id, the product type and the invoice id.
        assertEquals(listOf("couponDeselect c1 SUBSCRIPTION inv-1"), analytics.events)

        // The server refuses: the coupon is selected again and the sheet says it stays.
        repository.dataSource.selector = { throw IOException("refused") }
        // The third state is the restored selection that follows the refused request.
        unselect(selected) { states.size == 3 }
        // The first run adds one unselected state; the refused run adds another unselected state,
        // then the original selected state.
        assertEquals(listOf(unselected, unselected, selected), states)
        // There are three errors: the two lock refusals and one for the refused request.
        assertEquals(3, errors.size)
    }

    @Test
    fun aBonusChoiceSendsTheSelectedCouponsAndShowsTheBonusesAnswered() {
        loadDiscount()
        // The answer moves bonuses to WITHDRAWAL, with a 100 bonus discount that lowers 9900 to
        // 9800.
        repository.dataSource.selector = { sent += it; JSONObject("""{"discount":{"summary":{"couponDiscount":0,"bonusesDiscount":100,
            "fullPrice":9900,"amountToPay":9800,"totalDiscount":100},"bonuses":{"availableBonuses":300,"state":"WITHDRAWAL",
            "accrualAmount":50,"withdrawAmount":100,"availableForWithdrawal":200}}}""") }
        val shown = mutableListOf<SheetState>()
        // The flow's fourth callback collects the states shown on the sheet, and the sheet's own
        // actions do nothing.
        val presenter = PresenterCallback(PaymentFlow(PaymentSession(), object : PaymentFlow.Sheet {
            override fun showError(failure: PaymentFailure) = Unit
            override fun openOffer() = Unit
            override fun pay(method: PaymentMethod) = Unit
        }, {}, { shown += it }, {}))
        // The content starts with no bonuses state, so any bonuses shown later come from the
        // answer.
        val content = PaySheetState.ApplicationContent(selected.invoice, BonusesState.None)
        // The current coupon state is read from the repository, so the request carries the coupons
        // selected there.
        DiscountSelector(DiscountRepositoryHolder(repository), DiscountSelectionParamsFactory(), BonusesStateMapper(), analytics)
            .applyDiscountSelection(PurchaseId("inv-1"), InvoiceId("inv-1"), selected.invoice, BonusesSelectionState.WITHDRAWAL,
                repository.dataSource.discount!!.state, content, true, presenter, {}, {})
        settle { shown.isNotEmpty() }
        // c1, which loadDiscount left selected, is sent along with the WITHDRAWAL bonus choice.
        assertEquals(listOf(DiscountSelectionParams(PurchaseId("inv-1"), listOf("c1"), BonusesSelectionState.WITHDRAWAL)), sent)
        // Only the bonuses state changes, to a partial state holding the answered 100.
        assertEquals(listOf(content.copy(bonusesState = BonusesState.Available.Partial(100, true, false))), shown)
    }

    @Test
    fun aCouponTapIsRefusedWhileLockedOrProcessingAndShowsTheChoiceAnswered() {
        // The flow's third callback collects errors, and Input(feature) routes coupon taps through
        // the shared feature.
        val flow = PaymentFlow(PaymentSession(), object : PaymentFlow.Sheet {
            override fun showError(failure: PaymentFailure) = Unit
            override fun openOffer() = Unit
            override fun pay(method: PaymentMethod) = Unit
        }, { errors += it }, {}, {}, PaymentFlow.Input(feature))
        val tap = CouponStatusChangeReference(flow)
        val c2 = coupon.copy(id = CouponId("c2"), selected = false)
        val open = SheetState.Purchase(selected.invoice, DiscountSelection.Owned(listOf(CouponId("c1")), locked = false))
        // Each of the three states (locked, loading and Applied) leaves the flow's state exactly
        // as it was after a tap.
        for (state in listOf(open.copy(selection = DiscountSelection.Owned(listOf(CouponId("c1")), locked = true)), open.copy(isLoading = true),
            open.copy(selection = DiscountSelection.Applied(listOf(CouponId("c1")))))) {
            flow.applyState(state)
            tap(c2)
            assertEquals(state, flow.stateHolder.current())
        }
        // Three taps were refused but only two errors were recorded, so one of the three states
        // refuses without reporting an error.
        assertEquals(listOf(CouponSelectLockedError, CouponSelectLockedError), errors)

        loadDiscount()
        // Besides recording the request, the selector stores a discount with c2 selected, so the
        // repository already holds the server's new choice when the answer is handled.
        repository.dataSource.selector = { sent += it; loadDiscount("c2"); JSONObject() }
        flow.applyState(open)
        tap(c2)
        // A selection still in Applied counts as pending.
        settle { (flow.stateHolder.current() as SheetState.Purchase).selection !is DiscountSelection.Applied }
        // The resulting state is rebuilt from the repository: c2 owned and unlocked.
        assertEquals(open.copy(selection = DiscountSelection.Owned(listOf(CouponId("c2")), false)), flow.stateHolder.current())
        // Only c2 is sent, so selecting c2 replaces c1 instead of adding to it.
        assertEquals(listOf(listOf("c2")), sent.map { it.selectedCoupons })

        repository.dataSource.selector = { throw IOException("refused") }
        flow.applyState(open)
        tap(c2)
        // The third error is the one reported for the refused request.
        settle { errors.size == 3 }
        assertEquals(open, flow.stateHolder.current())
        // After a refusal the flow goes back to the state it was in before the tap and reports
        // CouponSelectionError.
        assertEquals(CouponSelectionError, errors.last())
    }
}
