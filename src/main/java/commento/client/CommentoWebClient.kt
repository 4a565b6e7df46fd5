/*
 * Sends commenter and comment requests to the comment API through Retrofit and turns each JSON
 * reply into a response object. Each call builds a request object, turns it into pretty-printed
 * JSON text and sends it synchronously. It then logs the status code and returns null on an HTTP
 * error, an empty body or a SerializationException while parsing. A Retrofit service is built once
 * per domain and cached, and the last one built becomes the default used by calls that take no
 * domain. Because of this, the order of calls with new domains decides where later domainless
 * calls go.
 */
package commento.client

import app.commenter.BlockCommenterRequest
import app.commenter.BlockCommenterResponse
import app.commenter.BlockedCommentersRequest
import app.commenter.BlockedCommentersResponse
import app.commenter.CommenterAuth
import app.commenter.CommenterStore
import app.commenter.CommenterSelfResponse
import app.commenter.DeleteCommentRequest
import app.commenter.DeleteCommentResponse
import app.commenter.PostCommentRequest
import app.commenter.PostCommentResponse
import app.commenter.RequestContextRequest
import app.commenter.RequestContextResponse
import app.commenter.SelfRequest
import app.commenter.SubTreeRequest
import app.commenter.SubTreeResponse
import app.commenter.UnblockCommenterResponse
import app.download.SnackTask
import env.Environment
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonObject
import logging.Logger
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import rs.core.json.JsonHelper

class CommentoWebClient {

    /**
     * The default service. The init block sets it before any method can run, and serviceFor
     * overwrites it each time a new domain's service is built.
     */
    private lateinit var webService: CommentoWebService
    /**
     * Maps each domain to its built service, so each domain gets one Retrofit instance. Entries
     * are never removed.
     */
    private val webServiceCache: MutableMap<String, CommentoWebService> = mutableMapOf()

    /**
     * initService passes a non-null domain, so serviceFor builds or finds a service without
     * reading the uninitialized webService.
     */
    init {
        initService()
    }

    /**
     * Unknown response fields are ignored and loosely formatted JSON is accepted, so extra server
     * fields do not cause a SerializationException.
     */
    private fun configureJson(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
    }

    /**
     * Uses the service for domain, or the current default when domain is null. Returns the parsed
     * reply, or null on any handled failure.
     */
    fun blockCommenter(
        token: String,
        commenterHex: String,
        commentHex: String,
        domain: String?
    ): BlockCommenterResponse? {
        val service = serviceFor(domain)
        val request = BlockCommenterRequest()
        request.commenterToken = token
        request.commenterHex = commenterHex
        request.commentHex = commentHex
        val requestJson = request.toJson()
        val requestBody = JsonHelper.toPrettyString(requestJson)
        val call = service.blockCommenter(requestBody)
        // execute() blocks the calling thread until the reply arrives, and I/O errors it throws
        // are not caught here.
        val response = call.execute()
        Logger.info(TAG, "blockCommenter: response code=" + response.code())
        if (!response.isSuccessful) {
            // The error body is read only for logging, and the method still returns null.
            val body = response.errorBody()
            if (body != null) {
                Logger.info(TAG, "blockCommenter: error " + body.string())
            }
            return null
        }
        val body = response.body() ?: return null
        try {
            val json = JsonHelper.parseElement(body)
            // Only SerializationException is caught here. Any other exception from parsing or the
            // cast propagates to the caller.
            return BlockCommenterResponse.fromJson(json as JsonObject)
        } catch (ex: SerializationException) {
            Logger.error(TAG, "deleteComment: error parsing response")
        }
        return null
    }

    /**
     * Has no domain parameter, so it goes to whichever service is currently the default.
     */
    fun blockedCommenters(token: String): BlockedCommentersResponse? {
        val request = BlockedCommentersRequest()
        request.commenterToken = token
        val requestJson = request.toJson()
        val requestBody = JsonHelper.toPrettyString(requestJson)
        val call = webService.blockedCommenters(requestBody)
        val response = call.execute()
        Logger.info(TAG, "blockedCommenters: response code=" + response.code())
        if (!response.isSuccessful) {
            val body = response.errorBody()
            if (body != null) {
                Logger.info(TAG, "blockedCommenters: error " + body.string())
            }
            return null
        }
        val body = response.body() ?: return null
        try {
            val json = JsonHelper.parseElement(body)
            return BlockedCommentersResponse.fromJson(json as JsonObject)
        } catch (ex: SerializationException) {
            Logger.error(TAG, "deleteComment: error parsing response")
        }
        return null
    }

    /**
     * Has the same flow as blockCommenter: domain selects the service, and a failure gives null.
     */
    fun deleteComment(
        token: String,
        commentHex: String,
        domain: String?
    ): DeleteCommentResponse? {
        val service = serviceFor(domain)
        val request = DeleteCommentRequest()
        request.commenterToken = token
        request.commentHex = commentHex
        val requestJson = request.toJson()
        val requestBody = JsonHelper.toPrettyString(requestJson)
        val call = service.deleteComment(requestBody)
        val response = call.execute()
        Logger.info(TAG, "deleteComment: response code=" + response.code())
        if (!response.isSuccessful) {
            val body = response.errorBody()
            if (body != null) {
                Logger.info(TAG, "deleteComment: error " + body.string())
            }
            return null
        }
        val body = response.body() ?: return null
        try {
            val json = JsonHelper.parseElement(body)
            return DeleteCommentResponse.fromJson(json as JsonObject)
        } catch (ex: SerializationException) {
            Logger.error(TAG, "deleteComment: error parsing response")
        }
        return null
    }

    /**
     * domain defaults to null, which sends the comment through the current default service.
     */
    fun postComment(
        token: String,
        path: String,
        comment: String,
        parentCommentHex: String,
        domain: String? = null
    ): PostCommentResponse? {
        val service = serviceFor(domain)
        val request = PostCommentRequest()
        // Throws IllegalStateException before any network work if no commenter hex is stored.
        request.commenterHex = checkNotNull(CommenterStore.commenterHex)
        request.commenterToken = token
        request.path = path
        request.comment = comment
        request.parentCommentHex = parentCommentHex
        val requestJson = request.toJson()
        val requestBody = JsonHelper.toPrettyString(requestJson)
        val call = service.postComment(requestBody)
        val response = call.execute()
        Logger.info(TAG, "self: response code=" + response.code())
        if (!response.isSuccessful) {
            val body = response.errorBody()
            if (body != null) {
                Logger.info(TAG, "self: error " + body.string())
            }
            return null
        }
        val body = response.body() ?: return null
        try {
            val json = JsonHelper.parseElement(body)
            return PostCommentResponse.fromJson(json as JsonObject)
        } catch (ex: SerializationException) {
            Logger.error(TAG, "postComment: error parsing response")
        }
        return null
    }

    /**
     * domain is non-null here, so the call always goes through a per-domain service and never
     * reads the default directly.
     */
    fun requestContext(commentHex: String, domain: String): RequestContextResponse? {
        val service = serviceFor(domain)
        val request = RequestContextRequest()
        request.commentHex = commentHex
        val requestJson = request.toJson()
        val requestBody = JsonHelper.toPrettyString(requestJson)
        val call = service.requestContext(requestBody)
        val response = call.execute()
        Logger.info(TAG, "requestContext: response code=" + response.code())
        if (!response.isSuccessful) {
            val body = response.errorBody()
            if (body != null) {
                Logger.info(TAG, "requestContext: error " + body.string())
            }
            return null
        }
        val body = response.body() ?: return null
        try {
            val json = JsonHelper.parseElement(body)
            return RequestContextResponse.fromJson(json as JsonObject)
        } catch (ex: SerializationException) {
            Logger.error(TAG, "requestContext: error parsing response")
        }
        return null
    }

    // A newly built service is cached per domain and also becomes the default service
    fun serviceFor(domain: String?): CommentoWebService {
        // A null domain means "use the default," with no lookup or build.
        if (domain == null) {
            return webService
        }
        val cachedService = webServiceCache[domain]
        // A cache hit returns the stored service but leaves the default unchanged.
        if (cachedService != null) {
            return cachedService
        }
        // A new JSON instance and converter are created for every new domain.
        val json = Json { configureJson(this) }
        val contentTypeVal = "application/json".toMediaType()
        val client = SnackTask.httpClient()
        val baseUrl = CommentoUrls.apiUrl(domain)
        // The scalars converter is added first, so String request bodies and String replies pass
        // as raw text. The JSON converter is used only for other types.
        val retrofit = Retrofit.Builder()
            .client(client)
            .baseUrl(baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(json.asConverterFactory(contentTypeVal))
            .build()
        // After this line, calls without a domain use this domain's service. For example, after
        // serviceFor("a") and then serviceFor("b"), fetchSelf goes to b's API.
        webService = retrofit.create(CommentoWebService::class.java)
        webServiceCache[domain] = webService
        return webService
    }

    /**
     * Sends the token wrapped in a SelfRequest to the current default service.
     */
    fun fetchSelf(token: String): CommenterSelfResponse? {
        val request = SelfRequest(token)
        val requestJson = request.toJson()
        val requestBody = JsonHelper.toPrettyString(requestJson)
        val call = webService.fetchSelf(requestBody)
        val response = call.execute()
        Logger.info(TAG, "self: response code=" + response.code())
        if (!response.isSuccessful) {
            val body = response.errorBody()
            if (body != null) {
                Logger.info(TAG, "self: error " + body.string())
            }
            return null
        }
        val body = response.body() ?: return null
        try {
            val json = JsonHelper.parseElement(body)
            return CommenterSelfResponse.fromJson(json as JsonObject)
        } catch (ex: SerializationException) {
            Logger.error(TAG, "self: error parsing response")
        }
        return null
    }

    /**
     * Unlike the other calls, this one returns the response through a variable, so it can record
     * the domain on the response before returning.
     */
    fun fetchSubTree(
        token: String,
        path: String,
        parentHex: String,
        domain: String?
    ): SubTreeResponse? {
        val service = serviceFor(domain)
        val request = SubTreeRequest()
        request.commenterToken = token
        request.path = path
        request.parentHex = parentHex
        val requestJson = request.toJson()
        val requestBody = JsonHelper.toPrettyString(requestJson)
        val call = service.fetchSubTree(requestBody)
        val response = call.execute()
        Logger.info(TAG, "subTreeCommentList: response code=" + response.code())
        if (!response.isSuccessful) {
            val body = response.errorBody()
            if (body != null) {
                Logger.info(TAG, "subTreeCommentList: error " + body.string())
            }
            return null
        }
        val body = response.body() ?: return null
        // Stays null if parsing fails, so a parse error and an HTTP error both return null.
        var subTreeResponse: SubTreeResponse? = null
        try {
            val json = JsonHelper.parseElement(body)
            subTreeResponse = SubTreeResponse.fromJson(json as JsonObject)
            // Copies the requested domain, which may be null, onto the response so later calls can
            // target the same server.
            subTreeResponse.domain = domain
        } catch (ex: SerializationException) {
            Logger.error(TAG, "subTreeCommentList: error parsing response")
        }
        return subTreeResponse
    }

    /**
     * Builds its body from CommenterAuth through setter methods and always uses the current
     * default service.
     */
    fun unblockCommenter(
        token: String,
        commenterHex: String
    ): UnblockCommenterResponse? {
        val request = CommenterAuth()
        request.setCommenterToken(token)
        request.setCommenterHex(commenterHex)
        val requestJson = request.toJson()
        val requestBody = JsonHelper.toPrettyString(requestJson)
        val call = webService.unblockCommenter(requestBody)
        val response = call.execute()
        Logger.info(TAG, "unblockCommenter: response code=" + response.code())
        if (!response.isSuccessful) {
            val body = response.errorBody()
            if (body != null) {
                Logger.info(TAG, "unblockCommenter: error " + body.string())
            }
            return null
        }
        val body = response.body() ?: return null
        try {
            val json = JsonHelper.parseElement(body)
            return UnblockCommenterResponse.fromJson(json as JsonObject)
        } catch (ex: SerializationException) {
            Logger.error(TAG, "deleteComment: error parsing response")
        }
        return null
    }

    /**
     * Resolves the cached or default domain and makes its service the default. Calling it again
     * after setCachedDomain switches domainless calls to the new domain.
     */
    fun initService() {
        webService = serviceFor(Environment.normalizeDomain(CommentoUrls.getCachedDomain()))
    }

    companion object {
        private const val TAG = "CommentoWebClient"
    }

}
