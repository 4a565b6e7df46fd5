package commento.client

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The comment server's API, relative to CommentoUrls.apiUrl (which ends with "/api/"). Every
 * request is a POST of a JSON object; every answer is a JSON object with "success".
 */
interface CommentoWebService {
    @POST("comment/new")
    fun postComment(@Body body: String): Call<String>

    @POST("comment/delete")
    fun deleteComment(@Body body: String): Call<String>

    /** The comments of a page under one parent ("root" for the top level). */
    @POST("comment/subtree")
    fun fetchSubTree(@Body body: String): Call<String>

    /** Where a comment is: its page and parent. */
    @POST("comment/context")
    fun requestContext(@Body body: String): Call<String>

    @POST("commenter/self")
    fun fetchSelf(@Body body: String): Call<String>

    @POST("commenter/block")
    fun blockCommenter(@Body body: String): Call<String>

    @POST("commenter/blocked")
    fun blockedCommenters(@Body body: String): Call<String>

    @POST("commenter/unblock")
    fun unblockCommenter(@Body body: String): Call<String>
}
