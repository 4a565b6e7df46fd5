package ugc

import app.download.SnackTask
import api.UgcApi
import server.ServerConfig
import converter.SerializationConverters
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import rs.core.p
import rs.core.severe
import time.TimeUnits
import app.thread.Clock

/**
 * Client for the user generated content web service.
 * Sends weather data in JSON format.
 */
class UgcWebClient {
    /** Callback invoked on main thread with true if weather was sent successfully, false otherwise */
    var callback: ((Boolean) -> Unit)? = null

    private val api: UgcApi

    init {
        val baseUrl = ServerConfig.ugcUrl()
        // Unknown keys and lenient input are accepted in the answers.
        val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
        api = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(SerializationConverters.create(json, "application/json".toMediaType()))
            .client(SnackTask.httpClient())
            .build()
            .create(UgcApi::class.java)
    }

    /**
     * Cancellable handle for an in-flight request.
     */
    interface Cancellable {
        /** Cancels the in-flight request. */
        fun cancel()
    }

    /**
     * Posts weather data to the UGC weather API endpoint.
     * Callback is always invoked on the main thread.
     *
     * @param fields fields of the request
     * @return Cancellable handle that cancels the in-flight request
     */
    fun postWeather(fields: Map<String, Any>): Cancellable {
        p("UgcWebClient", "postWeather: fields=${fields.size}")
        // Time units are set up before the request is built.
        TimeUnits.ensureInit()
        val call: Call<Any> = api.postWeather(fields)
        val cancellable = CallCancellable(call)

        // Retrofit runs enqueue callbacks off the caller; both paths hop to the main thread before
        // calling callback.
        call.enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                p("UgcWebClient", "postWeather: response code=${response.code()}")
                Clock.getThreadController().runOnMainThread {
                    // Any non-2xx status reports false, the same as a network failure.
                    callback?.invoke(response.isSuccessful)
                }
            }

            // A cancelled call also arrives here, so callback still receives false after cancel.
            override fun onFailure(call: Call<Any>, t: Throwable) {
                t.printStackTrace()
                severe(t)
                Clock.getThreadController().runOnMainThread {
                    callback?.invoke(false)
                }
            }
        })

        return cancellable
    }

    /**
     * Wraps the Retrofit call so callers can only cancel it, without seeing retrofit types.
     */
    private class CallCancellable(private val call: Call<Any>) : Cancellable {
        override fun cancel() {
            call.cancel()
        }
    }
}
