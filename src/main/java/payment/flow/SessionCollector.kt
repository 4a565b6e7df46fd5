package payment.flow

import kotlinx.coroutines.flow.FlowCollector

/** Runs a polling of [session] from [step] for each payment started. */
class SessionCollector(private val session: PaymentFlow.Session, private val step: Int) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) = session.process(step)
}

/** The collector as the deep-link result screen names it. */
typealias PollingCollector = SessionCollector
