/*
 * Lists comment accounts from the comment server for the signed-in commenter and lets a tap
 * release one. The intent extra picks the mode. The banned list and unban go through post() with
 * the site's Origin headers. The blocked list and unblock go through CommentoWebClient. Network
 * calls run on Dispatchers.IO inside lifecycleScope, results are shown back on the main thread,
 * and every release reloads the list.
 */
package yo.host.ui.options.comments

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.lifecycle.lifecycleScope
import app.commenter.BlockedCommentersRequest
import app.commenter.BlockedCommentersResponse
import app.commenter.CommenterAuth
import app.commenter.CommenterStore
import app.download.SnackTask
import app.host.TaskHostActivity
import commenters.CommentersExtras
import commento.client.CommentoUrls
import commento.client.CommentoWebClient
import i18n.Localizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import rs.core.json.JsonHelper
import rs.core.task.TaskAsyncAccess
import java.io.IOException
import yo.lib.mp.model.YoModel

/**
 * The comment accounts the signed-in commenter blocked or, opened with the CommentersExtras extra,
 * the ones a moderator banned, as the comment server lists them; a tap on one unblocks (unbans)
 * it. Without a signed-in commenter the list is empty.
 */
class BlockedCommentersActivity : TaskHostActivity(TaskAsyncAccess { YoModel.loadTask }) {
    private lateinit var listView: ListView
    // Kept in the same order as the adapter's names, so a tapped position maps straight to its
    // account; each show() replaces it.
    private var commenters: List<JsonObject> = emptyList()

    private val isBannedList: Boolean
        get() = intent.getStringExtra(CommentersExtras.extraKey) == CommentersExtras.extraValue

    override fun initHost(state: Bundle?) {
        title = Localizer.translate(if (isBannedList) "Banned accounts" else "Blocked accounts")
        listView = ListView(this)
        setContentView(listView)
        listView.setOnItemClickListener { _, _, position, _ -> release(commenters[position]) }
        load()
    }

    private fun load() {
        // Without a token it shows an empty list and sends no request.
        val token = CommenterStore.commenterToken ?: return show(emptyList())
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                if (isBannedList) post(CommentoUrls.bannedListUrl(), BlockedCommentersRequest().also { it.commenterToken = token }.toJson())
                    ?.let { BlockedCommentersResponse.fromJson(it) }
                else try { CommentoWebClient().blockedCommenters(token) } catch (e: IOException) { null }
            }
            // A failed call, a failed parse or a missing field all arrive as null and show as an
            // empty list.
            show(response?.commenters ?: emptyList())
        }
    }

    private fun release(commenter: JsonObject) {
        val token = CommenterStore.commenterToken ?: return
        // An account without a commenterHex cannot be released, so the tap is ignored.
        val hex = commenter["commenterHex"]?.jsonPrimitive?.contentOrNull ?: return
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                if (isBannedList) {
                    val request = CommenterAuth()
                    request.setCommenterToken(token)
                    request.setCommenterHex(hex)
                    post(CommentoUrls.unbanUrl(), request.toJson())
                } else {
                    try { CommentoWebClient().unblockCommenter(token, hex) } catch (e: IOException) { null }
                }
            }
            // Reloads whether or not the call succeeded, so the list reflects what the server now
            // returns.
            load()
        }
    }

    private fun show(list: List<JsonObject>) {
        commenters = list
        // Each label is the name, else the hex, else an empty string.
        val names = list.map { it["name"]?.jsonPrimitive?.contentOrNull ?: it["commenterHex"]?.jsonPrimitive?.contentOrNull ?: "" }
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, names)
    }

    /** A moderator's call, made as the comment site's page makes it (with its Origin); null when it fails. */
    private fun post(url: String, body: JsonObject): JsonObject? {
        val builder = Request.Builder().url(url).post(JsonHelper.toJsonString(body).toRequestBody("application/json".toMediaType()))
        // Copies each of the site's headers onto the request, replacing any header of the same
        // name.
        CommentoUrls.originHeaders().forEach { (name, value) -> builder.header(name, value) }
        return try {
            SnackTask.httpClient().newCall(builder.build()).execute().use { response ->
                val text = response.body?.string()
                // A non-2xx status or a missing body yields null; returning inside use still
                // closes the response.
                if (!response.isSuccessful || text == null) return null
                return JsonHelper.parseObjectOrNull(text)
            }
        } catch (e: IOException) {
            null
        }
    }
}
