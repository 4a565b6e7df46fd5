package store

import android.content.Context
import android.content.Intent

/**
 * Intents that open the subscription (payment) screen: type is the product type shown first,
 * prepurchaseType what is offered before the purchase, openFree whether the free plan is offered.
 */
object RuStoreIntents {
    private const val SUBSCRIPTION_ACTIVITY = "yo.activity.subscription.SubscriptionActivity"

    fun getStoreIntent(context: Context, type: Int, prepurchaseType: Int, openFree: Boolean): Intent {
        val intent = Intent()
        intent.setClassName(context, SUBSCRIPTION_ACTIVITY)
        intent.putExtra("type", type)
        intent.putExtra("prepurchaseType", prepurchaseType)
        intent.putExtra("openFree", openFree)
        return intent
    }
}
