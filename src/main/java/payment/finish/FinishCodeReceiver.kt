package payment.finish

import kotlinx.coroutines.flow.MutableStateFlow
import payment.flow.FinishCode

/** Receives the code the sheet finishes with; the host reads it from [finishCode]. */
class FinishCodeReceiver {
    val finishCode = MutableStateFlow<FinishCode?>(null)

    fun receive(code: FinishCode?) {
        finishCode.value = code
    }
}
