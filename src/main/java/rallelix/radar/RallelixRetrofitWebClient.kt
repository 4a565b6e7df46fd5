/*
 * Wraps a Retrofit service created from PaymentClient, using a lenient kotlinx JSON converter and
 * the shared SnackTask HTTP client. Every call blocks on execute(), and IOExceptions propagate to
 * the caller. authenticate is short-circuited by an installed CardRepository stub; otherwise it
 * parses the raw body into AuthenticationData itself.
 */
package rallelix.radar

import app.download.SnackTask
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import logging.Logger
import logging.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import rs.core.json.JsonHelper
import yo.lib.mp.model.radar.AuthenticationData
import java.io.IOException
import java.nio.charset.Charset

class RallelixRetrofitWebClient(baseUrl: String) {

    private val api: PaymentClient
    /**
     * When this is set, authenticate returns the stub's data without any network call.
     */
    private var authStub: CardRepository? = null

    init {
        val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
        // Unknown keys are ignored and relaxed JSON syntax is accepted, so extra server fields
        // don't break deserialization.
        val gsonConverterFactory = json.asConverterFactory("application/json".toMediaType())
        val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(gsonConverterFactory)
            .client(SnackTask.httpClient())
            .build()
        api = retrofit.create(PaymentClient::class.java)
    }

    @Throws(IOException::class)
    fun authenticate(login: String, password: String): AuthenticationData? {
        authStub?.let { stub ->
            return stub.getAuthenticationData()
        }
        // checkNotNull turns a null Call into an IllegalStateException.
        val response = checkNotNull(api.authenticate(login, password)).execute()
        Logger.debug("RallelixRetrofitWebClient", "authenticate: resp code=${response.code()}")
        val body: ResponseBody? = response.body()
        // A non-2xx response has a null body and yields null. Unparseable text or a parse with no
        // element also yields null, and any parse exception is logged.
        if (body != null) {
            val responseValue = body.bytes().toString(Charset.forName("utf-8"))
            val parseResult = JsonHelper.tryParse(responseValue) ?: return null
            val responseJson: JsonElement
            if (parseResult.element == null) {
                parseResult.exception?.let { Log.logException(it) }
                return null
            }
            responseJson = parseResult.element!!

            return AuthenticationData.parseJson(responseJson)
        }
        return null
    }

    @Throws(IOException::class)
    fun getTile(z: Int, x: Int, y: Int, requestTimeString: String, id: Int, authHeaderValue: String): ByteArray? {
        val call = checkNotNull(api.getTile(z, x, y, requestTimeString, id, authHeaderValue))
        Logger.debug("Radar::RallelixWebClient", "getTile: ${call.request().url}")
        val response = call.execute()
        val tileParams = "x=$x, y=$y, z=$z, id=$id  $requestTimeString"
        Logger.debug("Radar::RallelixWebClient", "getTile: resp code=${response.code()} for $tileParams")
        val body: ResponseBody? = response.body()
        // Success with a body returns its bytes. HTTP 400 returns an empty array, and any other
        // failure returns null, so an empty array marks a 400.
        if (response.isSuccessful && body != null) return body.bytes()
        if (response.code() == 400) return handleTileError(call.request(), response)
        val error = response.errorBody()
        Logger.debug("Radar::RallelixWebClient", "getTile: error=${error ?: ""}")
        return null
    }

    // A rejected request time is reported; the tile itself comes back empty.
    private fun handleTileError(request: Request, response: Response<*>): ByteArray {
        // The code is re-checked here, so a call with any other status also gets an empty array.
        if (response.code() != 400) return ByteArray(0)
        val errorBody = response.errorBody() ?: return ByteArray(0)
        val message = decodeUtf8(errorBody.bytes())
        // Only an "Invalid date format" message is logged; every other 400 returns the empty array
        // silently.
        if (message == null || !message.contains("Invalid date format")) return ByteArray(0)
        Logger.warning("RallelixRetrofitWebClient", "handleTileErrorResponse: url=${request.url}, $message")
        Log.logException(IllegalArgumentException(message))
        return ByteArray(0)
    }

    /**
     * A decoding failure gives null, which handleTileError treats like a non-matching message.
     */
    private fun decodeUtf8(bytes: ByteArray): String? =
        try {
            bytes.toString(Charsets.UTF_8)
        } catch (_: Exception) {
            null
        }

    fun setAuthStub(stub: CardRepository?) {
        authStub = stub
    }

    /**
     * This is an alias of setAuthStub, and passing null restores network authentication.
     */
    fun setAuthenticationProvider(provider: CardRepository?) = setAuthStub(provider)

    /** The capabilities' JSON text; null when the server refuses them. */
    @Throws(IOException::class)
    fun getCapabilities(authHeaderValue: String): String? {
        val response = checkNotNull(api.getCapabilities(authHeaderValue)).execute()
        Logger.debug("RallelixRetrofitWebClient", "getCapabilities: resp code=${response.code()}")
        // string() reads and closes the body; an unsuccessful response gives null without reading
        // its error body.
        return if (response.isSuccessful) response.body()?.string() else null
    }
}
