package app.payment

import android.content.Context
import providers.PaymentProvider

// has context and provider
class PaymentContext(
    val context: Context,
    val provider: PaymentProvider
)
