package platform

import android.content.Context
import providers.PaymentProvider

/** The provider a payment goes through, named by the Android context it runs in. */
class ContextHolder(val context: Context) : PaymentProvider
