/*
 * Suspends for three seconds, then emits one Unit to the collector.
 */
package payment.success

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

class DelayedEmitter {
    suspend fun emitAfterDelay(collector: FlowCollector<Unit>) {
        delay(3000L)
        collector.emit(Unit)
    }
}
