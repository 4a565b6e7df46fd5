package api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/** The user generated content service: weather reports sent by users, as a JSON object of fields. */
interface UgcApi {
    @POST("api/weather")
    fun postWeather(@Body fields: Map<String, @JvmSuppressWildcards Any>): Call<Any>
}
