/*
 * Carries findRuStoreSdkUpgradeInfo's result: transition product id, free months and day counts.
 */
package yo.lib.mp.model.billing

class RuStoreSdkUpgradeInfo(
    val newSdkSku: String,
    val isYearly: Boolean,
    val oldSubDaysLeft: Int,
    val newSubFreeMonths: Int,
    val daysLeftUntilBillingSdkShutdown: Int
)
