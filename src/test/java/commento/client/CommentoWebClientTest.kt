/*
 * Runs the comment client through a full round trip against a local comments server that is
 * reached as the HTTP proxy. Setup points the JVM's http.proxyHost and http.proxyPort at the
 * server and clears the cached domain. Teardown clears both properties, so later tests in the same
 * JVM connect directly again. token-a and token-b act as two commenters. Each list is compared
 * through markdowns, which fetches the root subtree of a page.
 */
package commento.client

import app.commenter.CommenterStore
import app.system.SystemContext
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.comments.CommentsServer

/**
 * Comments posted, listed, blocked and deleted through the program's comment client against the
 * comment server stand-in. The client addresses commento.<root domain>; the stand-in takes its
 * requests as the HTTP proxy.
 */
@RunWith(RobolectricTestRunner::class)
class CommentoWebClientTest {
    private val server = CommentsServer()

    @Before
    fun startServer() {
        // The application context is initialised before any client is built.
        SystemContext.initialize(RuntimeEnvironment.getApplication())
        val port = server.start()
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port.toString())
        // Clears any domain cached by an earlier test, so URLs are worked out again under this
        // test's proxy.
        CommentoUrls.setCachedDomain(null)
    }

    @After
    fun stopServer() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        server.stop()
    }

    /**
     * checkNotNull turns a failed fetch into a test failure instead of an empty list.
     */
    private fun markdowns(client: CommentoWebClient, token: String, path: String) =
        checkNotNull(client.fetchSubTree(token, path, "root", null)).comments.map { it.getValue("markdown").jsonPrimitive.content }

    @Test
    fun commentIsPostedListedBlockedAndDeleted() {
        val client = CommentoWebClient()
        val self = checkNotNull(client.fetchSelf("token-a"))
        assertTrue(self.success)
        val selfHex = checkNotNull(self.commenterHex)
        CommenterStore.commenterHex = selfHex

        val path = CommentoUrls.landscapePath("634")
        val posted = checkNotNull(client.postComment("token-a", path, "Snow at last", "root"))
        assertTrue(posted.success)
        val commentHex = checkNotNull(posted.commentHex)
        assertEquals(listOf("Snow at last"), markdowns(client, "token-a", path))
        // Comments belong to their landscape path, so another landscape's page stays empty.
        assertEquals(listOf<String>(), markdowns(client, "token-a", CommentoUrls.landscapePath("2866")))

        // Another commenter blocks the author: the comment is gone from their list only.
        assertTrue(checkNotNull(client.blockCommenter("token-b", selfHex, commentHex, null)).success)
        assertEquals(listOf<String>(), markdowns(client, "token-b", path))
        assertEquals(listOf(selfHex), checkNotNull(client.blockedCommenters("token-b")).commenters.map { it.getValue("commenterHex").jsonPrimitive.content })
        // Unblocking brings the comment back into token-b's list.
        assertTrue(checkNotNull(client.unblockCommenter("token-b", selfHex)).success)
        assertEquals(listOf("Snow at last"), markdowns(client, "token-b", path))

        // Only the author can delete it.
        assertEquals(false, checkNotNull(client.deleteComment("token-b", commentHex, null)).success)
        // The author's delete succeeds and empties the list for the author as well.
        assertTrue(checkNotNull(client.deleteComment("token-a", commentHex, null)).success)
        assertEquals(listOf<String>(), markdowns(client, "token-a", path))
    }
}
