package app.legal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.invoice.InvoiceScreenState
import app.payment.CouponSelectionState
import app.ui.toPaymentWay
import kotlinx.coroutines.launch
import yo.app.R

/**
 * The payment sheet's invoice screen: the invoice, the payment ways it offers, the payment button,
 * the loyalty view and the legal offer of the chosen way. It shows [InvoiceDetailsViewModel]'s
 * state; choosing a way selects it, the button pays with it ([PaySheetActivity.pay]).
 */
class CardRepository : Fragment() {
    internal lateinit var binding: InvoiceSheetBinding

    fun viewBinding(): InvoiceSheetBinding = binding

    private val sheet get() = requireActivity() as PaySheetActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = InvoiceSheetBinding(inflater.inflate(R.layout.pay_sheet_invoice, container, false))
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val model = sheet.invoiceModel
        BackgroundColorAction(this, 0xFFFFFFFF.toInt())()
        binding.paymentButton.setOnClickListener { sheet.pay() }
        viewLifecycleOwner.lifecycleScope.launch { model.uiState.collect { show(it) } }
        // A way with a legal document shows its offer; choosing a way without one hides it.
        viewLifecycleOwner.lifecycleScope.launch {
            model.state.collect { link ->
                binding.offerInfoLabel.text = getString(R.string.pay_sheet_offer, link)
                OfferInfoCheckAction(this@CardRepository)()
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            model.paymentWaySelector.selectedPaymentWay().collect { way ->
                if (way != null && way !in OFFER_WAYS) FragmentViewCheckAction(this@CardRepository)()
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            model.welritecSaveCardScreenStateManager.visibility.collect {
                binding.loyaltyView.visibility = if (it == ScreenVisibility.SHOW_SCREEN) View.VISIBLE else View.GONE
            }
        }
    }

    private fun show(state: InvoiceScreenState) {
        val invoice = state.invoice
        // With a discount the price to pay shows, with what the discount takes off the full price.
        binding.invoiceTitle.text = invoice?.let {
            val summary = it.discount?.discountInfo
            "${it.invoice.productId}: ${money(summary?.amountToPay ?: it.invoice.amount)} ${it.invoice.currency}" +
                (summary?.let { s -> " (${money(s.fullPrice)} less ${money(s.totalDiscount)})" } ?: "")
        } ?: ""
        binding.invoiceStatus.text = when {
            state.isLoading -> "Loading"
            state.isFailed -> "Failed"
            state.isCompleted -> "Paid"
            else -> invoice?.invoice?.status.orEmpty()
        }
        showCoupons(invoice?.coupons?.couponSelectionState)
        val ways = invoice?.paymentMethods.orEmpty().filter { it.type.toPaymentWay() != null }
        if (binding.paymentWays.childCount != ways.size) {
            binding.paymentWays.removeAllViews()
            for (method in ways) {
                binding.paymentWays.addView(RadioButton(requireContext()).apply {
                    text = method.label
                    tag = method.paymentMethodId
                    setOnClickListener { method.type.toPaymentWay()?.let(sheet.invoiceModel.paymentWaySelector::select) }
                })
            }
        }
        binding.paymentButton.text = state.paymentButton?.text ?: ""
        binding.paymentButton.isEnabled = state.isPaymentButtonEnabled && sheet.invoiceModel.paymentWaySelector.selectedWay().value != null
    }

    /** The coupons offered, one a line, a selected one marked; none (Idle) shows nothing. */
    private fun showCoupons(state: CouponSelectionState?) {
        val all = when (state) {
            is CouponSelectionState.SelectionAvailable -> state.all
            is CouponSelectionState.CancellationAvailable -> state.all
            is CouponSelectionState.SelectionUnavailable -> state.all
            is CouponSelectionState.CancellationUnavailable -> state.all
            CouponSelectionState.Idle, null -> emptyList()
        }
        binding.couponsView.visibility = if (all.isEmpty()) View.GONE else View.VISIBLE
        binding.couponsView.text = all.joinToString("\n") {
            "${if (it.selected) "[x]" else "[ ]"} ${it.nominal} ${it.description} (${it.timeInterval})"
        }
    }

    private fun money(amount: Long) = "${amount / 100}.${"%02d".format(amount % 100)}"

    companion object {
        /** The ways whose legal document LegalLinkEmitter sends. */
        private val OFFER_WAYS = setOf(payment.PaymentWaySelector.PaymentWay.SBP, payment.PaymentWaySelector.PaymentWay.CARD,
            payment.PaymentWaySelector.PaymentWay.BOUND_CARD)
    }
}
