package app.paymentways

import app.invoice.AsyncStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import p9.RadarViewModel

/**
 * The payment ways widget of the invoice screen: once started it loads the invoice's payment ways
 * (Loading, then Idle or Failed) and is ready when they are in; the loyalty config comes with
 * them.
 */
class PaymentWaysWidgetHandler(private val invoiceHolder: AsyncStore) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val effects = MutableSharedFlow<PaymentWaysEffect>(replay = 1)

    @Volatile
    private var ready = false

    fun navigationEffects(): Flow<PaymentWaysEffect> = effects

    fun loyaltyInfo(): Flow<RadarViewModel> = invoiceHolder.observe().map { it.loyalty }.filterNotNull()

    fun isReady(): Boolean = ready

    fun start() {
        scope.launch {
            effects.emit(PaymentWaysEffect.Loading)
            invoiceHolder.load(force = false)
                .onSuccess { ready = true; effects.emit(PaymentWaysEffect.Idle) }
                .onFailure { effects.emit(PaymentWaysEffect.Failed(it)) }
        }
    }

    fun clear() = scope.cancel()
}
