/*
 * Lets the user pick a subscription variant, enter a coupon and start a purchase, all driven by an
 * activity-scoped SubscriptionViewModel. The view model's ViewState is the only source of data:
 * showVariants inflates one view per variant, bindVariant wires its clicks, and updateViews
 * re-reads the state on every change to fill texts, restore the selection and toggle groups.
 * radioButtons and variantViews are kept in the same order as state.variants and are rebuilt
 * whenever the variant count changes. viewModel is set in onCreate before doCreateView reads it,
 * and the state observer lives from onViewCreated to onDestroyView.
 */
package yo.activity.subscription

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import app.host.BaseFragment
import app.subscription.BillingPeriod
import app.subscription.SubscriptionVariant
import app.subscription.SubscriptionViewModel
import app.subscription.description
import app.subscription.freeMonthsText
import app.subscription.isPurchaseAvailable
import app.subscription.isShowAnnouncementRu
import app.subscription.isVisible
import app.subscription.nextButtonTitle
import rs.core.p
import viewutils.ViewUtils
import yo.app.R
import yo.lib.mp.model.YoModel

class SubscriptionPickerFragment : BaseFragment() {
    init {
        logTag = "SubscriptionPickerFragment"
    }

    private lateinit var rootView: ViewGroup
    /**
     * Filled in inflation order; only variant layouts that contain a radio container add an entry.
     */
    private val radioButtons = ArrayList<View>()
    /**
     * One entry per inflated variant, in the same order as state.variants.
     */
    private val variantViews = ArrayList<View>()
    private lateinit var viewModel: SubscriptionViewModel
    /**
     * Kept in a field so the same lambda instance can be removed in onDestroyView.
     */
    private val stateListener = { state: SubscriptionViewModel.ViewState -> onViewModelChanged(state) }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.subscription_picker_fragment, container, false)
        this.rootView = view as ViewGroup
        // Starts hidden; updateViews shows it only when purchase is available, and that visibility
        // change triggers the initial variant selection.
        getVariantsContainer().visibility = View.GONE
        getSubscribeButton().setOnClickListener { view: View -> onBuyButtonClick(view) }
        // Needs viewModel from onCreate and a ViewState already in stateEvent, because
        // showVariants casts its value.
        showVariants()
        updateViews()
        this.getCouponInput()?.setOnEditorActionListener { view: TextView, actionId: Int, keyEvent: KeyEvent? -> onEditorAction(view, actionId, keyEvent) }
        this.rootView.findViewById<TextView>(R.id.apply_coupon).setOnClickListener { view: View -> onApplyCouponClick(view) }
        return rootView
    }

    override fun shouldAddToBackStack() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so the state is shared with the host activity and outlives
        // recreation of this fragment's view.
        viewModel = ViewModelProvider(requireActivity())[SubscriptionViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Calling updateViews after subscribing makes the views match the current state even if no
        // new event arrives.
        viewModel.stateEvent.observe(stateListener)
        updateViews()
    }

    override fun onDestroyView() {
        // The observer is removed before super so no state change touches rootView after the view
        // is torn down.
        viewModel.stateEvent.removeObserver(stateListener)
        super.onDestroyView()
    }

    private fun onViewModelChanged(viewState: SubscriptionViewModel.ViewState) {
        updateViews()
    }

    private fun getVariantsContainer(): ViewGroup {
        return rootView.findViewById(R.id.variants)
    }

    private fun getCouponInput() = view?.findViewById<EditText>(R.id.coupon)

    private fun getSubscribeButton(): Button {
        return rootView.findViewById(R.id.button)
    }

    /**
     * Duration and price get the top dimension, summary the bottom one; pixel units are used
     * because getDimensionPixelSize already converted them.
     */
    private fun applyHighlightTextSizes(variant: View) {
        val topSize = resources.getDimensionPixelSize(R.dimen.subscription_variant_highlighted_top_text_size)
        val bottomSize = resources.getDimensionPixelSize(R.dimen.subscription_variant_highlighted_bottom_text_size)
        val durationView = variant.findViewById<TextView>(R.id.duration)
        durationView.setTextSize(TypedValue.COMPLEX_UNIT_PX, topSize.toFloat())
        val priceView = variant.findViewById<TextView>(R.id.price)
        priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, topSize.toFloat())
        val summaryView = variant.findViewById<TextView>(R.id.summary)
        summaryView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bottomSize.toFloat())
    }

    private fun isSingleMode(): Boolean {
        // Mode comes from the "mode" argument; missing arguments or key give 0, which is not
        // single mode.
        return getMode() == 1
    }

    private fun getMode(): Int {
        return arguments?.getInt("mode", 0) ?: 0
    }

    private fun onRadioSelected(
        radioButton: View,
        variants: List<SubscriptionVariant>,
        variant: View,
        view: View,
    ) {
        // index starts at -1 and is incremented first, so it equals the position of the current
        // radio button and picks the variant at that position.
        var index = -1
        for (aRadioButton in radioButtons) {
            aRadioButton as RadioButton
            index++
            val selected = aRadioButton === radioButton
            aRadioButton.isChecked = selected
            if (selected) {
                selectVariant(variants[index])
            }
        }

        // Variant views are then marked selected by identity with the view that owns the clicked
        // radio.
        for (v in variantViews) {
            v.isSelected = v === variant
        }
    }

    private fun onVariantSelected(
        view: View,
        variants: List<SubscriptionVariant>,
        variantView: View,
    ) {
        // selectedIndex defaults to 0, so if no view matches, the first radio button ends up
        // checked.
        var index = -1
        var selectedIndex = 0
        for (v in variantViews) {
            index++
            val selected = v === view
            v.isSelected = selected
            if (selected) {
                selectedIndex = index
                selectVariant(variants[index])
            }
        }
        // Second pass mirrors the chosen position onto the radio buttons.
        index = -1
        for (aRadioButton in radioButtons) {
            index++
            aRadioButton as RadioButton
            aRadioButton.isChecked = selectedIndex == index
        }
    }

    private fun bindVariant(variantView: View) {
        // The variants list is captured at bind time; click handlers keep using it until
        // showVariants rebuilds the views.
        val variants = (viewModel.stateEvent.value as SubscriptionViewModel.ViewState).variants
        val radioGroup = variantView.findViewById<ViewGroup>(R.id.radio_container)
        if (radioGroup != null) {
            // Only the first RadioButton child of the container is used.
            val radioButton = radioGroup.children.find { it is RadioButton }
            if (radioButton != null) {
                check(radioButton is RadioButton)
                radioButton.setOnClickListener { view: View -> onRadioSelected(radioButton, variants, variantView, view) }
                radioButtons.add(radioButton)
            }
        }
        // The whole variant view is clickable, so tapping anywhere on it selects that variant.
        variantView.setOnClickListener { view: View -> onVariantSelected(variantView, variants, view) }
        variantViews.add(variantView)
    }

    private fun selectVariant(variant: SubscriptionVariant) {
        this.viewModel.onVariantSelected(variant)
    }

    private fun selectedVariant(): SubscriptionVariant {
        val state = viewModel.stateEvent.value as SubscriptionViewModel.ViewState
        // With no selection the first variant is the default, so variants must not be empty here.
        val selectedVariant = state.selectedVariant ?: return state.variants[0]
        // Matches on the variant type and returns the list entry of that type.
        return state.variants[state.variants.indexOfFirst { it.type == selectedVariant }]
    }

    private fun showVariants() {
        val variants = (viewModel.stateEvent.value as SubscriptionViewModel.ViewState).variants
        p(logTag, "showVariants: count=${variants.size}")
        // Example: types [MONTH, YEAR] give 1, so the second view gets enlarged text unless in
        // single mode; -1 when no year variant exists, highlighting none.
        val yearVariantIndex = variants.indexOfFirst { it.type == BillingPeriod.YEAR }
        // Clearing both lists together with the container keeps them aligned with the freshly
        // inflated views.
        this.radioButtons.clear()
        this.variantViews.clear()
        getVariantsContainer().removeAllViews()
        val context = requireActivity()
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        for (index in variants.indices) {
            var layoutId = R.layout.subscription_variant_layout_with_radio
            // A lone variant uses the layout without a radio, so radioButtons stays empty.
            if (variants.size == 1) {
                layoutId = R.layout.subscription_variant_layout
            }
            // Inflated with rootView for layout parameters but attached to the variants container
            // below.
            val variantView = layoutInflater.inflate(layoutId, rootView, false)
            bindVariant(variantView)
            if (yearVariantIndex == index && !this.isSingleMode()) {
                applyHighlightTextSizes(variantView)
            }
            getVariantsContainer().addView(variantView)
        }
    }

    private fun fillVariantView(view: View, theVariant: SubscriptionVariant) {
        val durationView = view.findViewById<TextView>(R.id.duration)
        durationView.text = theVariant.duration

        val priceView = view.findViewById<TextView>(R.id.price)
        priceView.text = theVariant.price

        val summaryView = view.findViewById<TextView>(R.id.summary)
        summaryView.text = theVariant.summary
        ViewUtils.setVisible(summaryView, summaryView.text != "")

        // Example: an empty oldPrice hides the old price view; a non-empty one shows it struck
        // through.
        val hasDiscount = theVariant.oldPrice.isNotEmpty()
        val oldPriceView = view.findViewById<TextView>(R.id.old_price)
        // A variant layout may lack old_price, so the view is null-checked and the compiler's
        // warning about the check is suppressed.
        @Suppress("SENSELESS_COMPARISON")
        if (null != oldPriceView) {
            ViewUtils.setVisible(oldPriceView, hasDiscount)
            if (hasDiscount) {
                oldPriceView.text = theVariant.oldPrice
                // The strike-through flag is OR-ed in so the other paint flags are kept.
                oldPriceView.paintFlags = oldPriceView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            }
        }

        view.isEnabled = view.isEnabled
    }

    private fun onBuyButtonClick(view: View) {
        viewModel.onButtonClick()
    }

    /**
     * Returning false lets the editor's default handling of the action still run.
     */
    private fun onEditorAction(view: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitCoupon()
        }
        return false
    }

    private fun submitCoupon() {
        // The coupon text is stored in the shared billing model first, then the view model is told
        // to apply it.
        YoModel.billingModel.coupon = this.getCouponInput()?.text.toString()
        this.viewModel.onApplyCoupon()
    }

    private fun onApplyCouponClick(view: View) {
        submitCoupon()
    }

    private fun updateViews() {
        val purchaseAvailable = viewModel.isPurchaseAvailable()
        val variantsVisibility = if (purchaseAvailable) View.VISIBLE else View.GONE

        // Rebuilds when counts differ, e.g. the state goes from 0 to 3 variants once they are
        // loaded.
        if (variantViews.size != (viewModel.stateEvent.value as SubscriptionViewModel.ViewState).variants.size) {
            showVariants()
        }

        // Texts and selection are refilled only while purchase is available.
        if (viewModel.isPurchaseAvailable()) {
            restoreSelection()
        }

        // Acts only when visibility flips; on becoming visible, the current or default first
        // variant is sent back to the view model as the selection.
        if (getVariantsContainer().visibility != variantsVisibility) {
            getVariantsContainer().visibility = variantsVisibility
            if (viewModel.isPurchaseAvailable() && variantViews.isNotEmpty()) {
                viewModel.onVariantSelected(selectedVariant())
            }
        }

        val upgrade = (viewModel.stateEvent.value as SubscriptionViewModel.ViewState).rustoreSdkUpgrade
        val upgradeGroup = rootView.findViewById<ViewGroup>(R.id.rustore_sdk_upgrade)
        // The upgrade group stays hidden while the announcement is shown, though its texts are
        // still filled whenever the upgrade is visible.
        val isShowUpgrade = upgrade.isVisible && !(viewModel.stateEvent.value as SubscriptionViewModel.ViewState).isShowAnnouncementRu
        ViewUtils.setVisible(upgradeGroup, isShowUpgrade)
        if (upgrade.isVisible) {
            rootView.findViewById<TextView>(R.id.upgrade_title).text = upgrade.title
            rootView.findViewById<TextView>(R.id.upgrade_free_period).text = upgrade.freeMonthsText
            rootView.findViewById<TextView>(R.id.upgrade_summary).text = upgrade.nextButtonTitle
            rootView.findViewById<TextView>(R.id.upgrade_description).text = upgrade.description
        }

        val coupon = (viewModel.stateEvent.value as SubscriptionViewModel.ViewState).coupon
        // Without a coupon in the state, the coupon group keeps whatever visibility and texts it
        // had.
        if (coupon != null) {
            val couponGroup = rootView.findViewById<ViewGroup>(R.id.coupon_group)
            ViewUtils.setVisible(couponGroup, coupon.isVisible && viewModel.isPurchaseAvailable())
            rootView.findViewById<TextView>(R.id.apply_coupon).text = coupon.applyButton
            getCouponInput()?.hint = coupon.hint
        }

        val button = (viewModel.stateEvent.value as SubscriptionViewModel.ViewState).buyButton
        getSubscribeButton().text = button?.text
        // A missing buyButton hides and disables the subscribe button.
        ViewUtils.setVisible(getSubscribeButton(), button != null && button.visible)
        getSubscribeButton().isEnabled = button != null && button.enabled
    }

    private fun restoreSelection() {
        // Nothing to restore before any variant views exist.
        if (variantViews.isEmpty()) return

        val state = viewModel.stateEvent.value as SubscriptionViewModel.ViewState
        val variants = state.variants
        var viewIndex = 0
        // Fills views by position; updateViews rebuilds on a count mismatch before calling this,
        // so each variant has a view.
        for (variant in variants) {
            fillVariantView(variantViews[viewIndex], variant)
            viewIndex++
        }

        val selectedVariant = state.selectedVariant
        // The selected type is turned into a position; no selection means position 0.
        val index = if (selectedVariant != null) {
            variants.indexOfFirst { it.type == selectedVariant }
        } else 0

        // A selected type not found among the variants leaves the current view selection as it is.
        if (index < 0) return

        // The radio list is empty when the single-variant layout was used.
        if (radioButtons.isNotEmpty()) {
            (radioButtons[index] as RadioButton).isChecked = true
        }
        val variantView = variantViews[index]
        for (view in variantViews) {
            view.isSelected = view === variantView
        }
    }

    companion object {
        /**
         * The intent's extras become the arguments, so its "mode" value decides single mode; null
         * extras give null arguments and mode 0.
         */
        fun newInstance(intent: Intent): SubscriptionPickerFragment {
            val fragment = SubscriptionPickerFragment()
            val args = intent.extras
            fragment.arguments = args
            return fragment
        }
    }
}
