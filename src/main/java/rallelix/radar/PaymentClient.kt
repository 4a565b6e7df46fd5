/*
 * Retrofit interface for the radar server. The capabilities and tile calls take the Authorization
 * header value from the caller.
 */
package rallelix.radar

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The radar server's endpoints: sign-in, capabilities and tiles. */
interface PaymentClient {
    /**
     * Login and password are sent as form fields in the POST body.
     */
    @FormUrlEncoded
    @POST("auth")
    fun authenticate(@Field("login") login: String, @Field("password") password: String): Call<ResponseBody>?

    @GET("capabilities")
    fun getCapabilities(@Header("Authorization") authHeaderValue: String): Call<ResponseBody>?

    @GET("tiles/{z}/{x}/{y}")
    fun getTile(
        @Path("z") z: Int,
        @Path("x") x: Int,
        @Path("y") y: Int,
        @Query("time") time: String,
        @Query("layer") id: Int,
        @Header("Authorization") authHeaderValue: String
    ): Call<ResponseBody>?
}
