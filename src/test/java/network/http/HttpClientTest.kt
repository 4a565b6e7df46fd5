/*
 * Runs the program's HTTP client and file download task against an in-process JDK HttpServer on a
 * loopback port. There are three handlers. /echo answers with the method, the X-A header and the
 * body in one line. /files/ serves a 20,000-byte payload for paths ending in data.bin and 404 for
 * any other. /status records the client port of each request. The first test builds the client
 * through the pinning settings, checks the echo and checks that two status calls share one
 * connection. The second test checks that a download reaches its final name and that a missing
 * file fails and leaves no file.
 */
package network.http

import app.download.HttpFileDownloadTask
import app.security.CertificatePins
import app.system.SystemContext
import com.sun.net.httpserver.HttpServer
import httpclient.HttpMethod
import kotlinx.coroutines.runBlocking
import networkapi.ClientConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sslconfig.SslProvider
import sslconfig.SslSettings
import transport.HttpRequest
import yo.lib.mp.model.ModelFixture
import java.io.File
import java.net.InetSocketAddress

/** The program's HTTP client (with its pinning settings) and file download against a loopback server. */
@RunWith(RobolectricTestRunner::class)
class HttpClientTest {
    private lateinit var server: HttpServer
    private lateinit var base: String
    private val payload = ByteArray(20_000) { (it % 251).toByte() }
    /**
     * Synchronized because the server's thread writes it while the test thread reads it; one
     * distinct port means one reused connection.
     */
    private val ports = java.util.Collections.synchronizedSet(HashSet<Int>())

    @Before
    fun startServer() {
        // Port 0 lets the system choose a free port, which is read back into base after start.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/echo") { ex ->
            val answer = "${ex.requestMethod} ${ex.requestHeaders.getFirst("X-A")} ${ex.requestBody.readBytes().decodeToString()}"
            // A length of 0 makes the JDK server send the body chunked, with no length given in
            // advance.
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { it.write(answer.toByteArray()) }
        }
        server.createContext("/files/") { ex ->
            if (ex.requestURI.path.endsWith("data.bin")) {
                ex.sendResponseHeaders(200, payload.size.toLong())
                ex.responseBody.use { it.write(payload) }
            } else {
                // -1 means no body, so close ends the exchange without a response stream being
                // written.
                ex.sendResponseHeaders(404, -1)
                ex.close()
            }
        }
        server.createContext("/status") { ex ->
            ports.add(ex.remoteAddress.port)
            // The length 2 matches the two bytes of "ok" exactly.
            ex.sendResponseHeaders(200, 2)
            ex.responseBody.use { it.write("ok".toByteArray()) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        SystemContext.initialize(RuntimeEnvironment.getApplication())
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun sendsRequestThroughPinnedClient() {
        val factory = HttpNetworkClientFactory { config ->
            HttpNetworkClient(OkHttpClientFactory(OkHttpClientModifier(SslSettings(CertificatePins(), SslProvider()))), config)
        }
        val client = factory.createClient(ClientConfig())
        val response = runBlocking {
            client.send(HttpRequest(HttpMethod.POST, "$base/echo", """{"a":1}""", null, mapOf("X-A" to "yes"), 5L))
        }
        assertEquals(200, response.code)
        assertEquals("""POST yes {"a":1}""", response.body)

        // A caller that reads only the code leaves the connection free for the next request.
        repeat(2) { assertEquals(200, runBlocking { client.send(HttpRequest(HttpMethod.GET, "$base/status", null, null, null, null)) }.code) }
        // Both status requests came from the same client port, so the connection was reused.
        assertEquals(1, ports.size)
    }

    @Test
    fun downloadsFileAndFailsOnMissingOne() {
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "downloads")
        val task = HttpFileDownloadTask("$base/files/data.bin", dir.path)
        task.start()
        // The task finishes on its own schedule; runUntil keeps pumping until isFinished.
        ModelFixture.runUntil { task.isFinished }
        assertTrue(task.isSuccess)
        assertEquals(File(dir, "data.bin").path, task.resultFile!!.getPath())
        assertTrue(File(dir, "data.bin").readBytes().contentEquals(payload))
        // The .download file is gone after success, so the data exists only under its final name.
        assertFalse(File(dir, "data.bin.download").exists())

        val missing = HttpFileDownloadTask("$base/files/none.bin", dir.path)
        missing.start()
        ModelFixture.runUntil { missing.isFinished }
        assertFalse(missing.isSuccess)
        // The 404 status appears in the error details, and no file is created under the missing
        // name.
        assertTrue(missing.error!!.details!!.contains("404"))
        assertFalse(File(dir, "none.bin").exists())
    }
}
