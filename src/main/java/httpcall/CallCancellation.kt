package httpcall

import okhttp3.Call

/** Cancels the OkHttp call when the coroutine waiting for it is cancelled. */
class CallCancellation(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
