package listener

import payment.flow.FinishCode

/** Hears how the payment sheet finished. */
fun interface ResultListener {
    fun onResult(finishCode: FinishCode)
}
