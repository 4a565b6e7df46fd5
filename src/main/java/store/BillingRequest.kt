package store

import android.app.Activity

/**
 * A request to load the user's purchases, handed to a billing service's fetchPurchases; activity,
 * when there is one, is where the service may ask the user to sign in or install its store.
 */
open class BillingRequest(val activity: Activity? = null)
