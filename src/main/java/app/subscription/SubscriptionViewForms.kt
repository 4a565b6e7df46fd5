/*
 * Each extension forwards to a member with the same meaning, turning plain fields into "is" names
 * and functions into properties, so the picker reads state without the view model changing;
 * nothing is computed or stored here.
 */
package app.subscription

import yo.lib.mp.model.billing.RuStoreSdkUpgradeInfo

// The forms in which the picker (SubscriptionPickerFragment) reads the view model's state.

fun SubscriptionViewModel.isPurchaseAvailable(): Boolean = isPurchaseAvailable

val SubscriptionViewModel.ViewState.isShowAnnouncementRu: Boolean
    get() = showAnnouncementRu

val SubscriptionViewModel.ViewState.Coupon.isVisible: Boolean
    get() = visible

val SubscriptionViewModel.ViewState.RuStoreSdkUpgrade.isVisible: Boolean
    get() = visible

/**
 * With no backing field, each read calls freeMonthsText() again rather than keeping a value, and
 * the two getters below behave the same way.
 */
val SubscriptionViewModel.ViewState.RuStoreSdkUpgrade.freeMonthsText: String
    get() = freeMonthsText()

val SubscriptionViewModel.ViewState.RuStoreSdkUpgrade.nextButtonTitle: String
    get() = nextButtonTitle()

val SubscriptionViewModel.ViewState.RuStoreSdkUpgrade.description: String
    get() = description()

fun RuStoreSdkUpgradeInfo.isYearly(): Boolean = isYearly
