/*
 * Drives the advanced settings screen and then the blocked-commenters screen against a local
 * CommentsServer, which the app reaches because start() points the JVM's http.proxyHost and
 * http.proxyPort at it and stop() clears them. The test builds AdvancedActivity and waits on the
 * Device's run loop until its preference fragment is attached, then clicks the two account
 * preferences to capture the intents they start. It seeds one block through CommentoWebClient,
 * launches BlockedCommentersActivity from the captured intent, and checks that the list fills and
 * that a tap empties it both on screen and on the server.
 */
package start

import android.content.Intent
import android.view.ViewGroup
import android.widget.ListView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.commenter.CommenterStore
import commenters.CommentersExtras
import commento.client.CommentoUrls
import commento.client.CommentoWebClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import server.comments.CommentsServer
import yo.host.ui.options.AdvancedActivity
import yo.host.ui.options.comments.BlockedCommentersActivity

/**
 * The advanced settings screen as the system starts it (the Application, then the screen,
 * which waits on the host load): its
 * preferences, the RuStore reminder hidden for an unpaid user, and "Blocked accounts" opening the
 * commenters screen, which lists the blocked account from the comment server stand-in (reached as
 * the HTTP proxy) and unblocks it on a tap.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class AdvancedActivityTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own server, started
     * in start() and stopped in stop().
     */
    private val server = CommentsServer()

    private lateinit var device: Device

    @Before
    fun start() {
        // The second argument is null here, where other tests pass a latitude/longitude pair.
        device = Device(RuntimeEnvironment.getApplication(), null)
        // The port that server.start() returns becomes the proxy port, so the app's HTTP requests
        // go to the local server; this has to happen before any activity is built.
        val port = server.start()
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port.toString())
        // Resets the domain that CommentoUrls keeps, so nothing set earlier in the same JVM
        // carries into this test.
        CommentoUrls.setCachedDomain(null)
    }

    @After
    fun stop() {
        // Without this, later tests in the same JVM would still route HTTP through the port of a
        // server that is no longer running.
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        server.stop()
    }

    @Test
    fun preferencesAndBlockedAccounts() {
        val activity = Robolectric.buildActivity(AdvancedActivity::class.java).setup().get()
        // The fragment is added only after the host has loaded, so the test allows up to 20 run
        // steps before reading it.
        device.run(20) { activity.supportFragmentManager.findFragmentById(android.R.id.content) != null }
        assertEquals("Advanced", activity.title)
        val fragment = activity.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
        // Counts only the screen's top-level preferences, so adding or removing one fails this
        // check.
        assertEquals(7, fragment.preferenceScreen.preferenceCount)
        assertFalse(checkNotNull(fragment.findPreference<Preference>("rustore_sub_upgrade_reminder")).isVisible)

        checkNotNull(fragment.findPreference<Preference>("blocked_accounts")).performClick()
        val blocked = shadowOf(activity).nextStartedActivity
        assertEquals(BlockedCommentersActivity::class.java.name, blocked.component?.className)
        // Both preferences open the commenters screen. Blocked accounts passes no extra, while
        // banned_accounts passes CommentersExtras.extraValue under extraKey.
        assertFalse(blocked.hasExtra(CommentersExtras.extraKey))
        checkNotNull(fragment.findPreference<Preference>("banned_accounts")).performClick()
        assertEquals(CommentersExtras.extraValue, shadowOf(activity).nextStartedActivity.getStringExtra(CommentersExtras.extraKey))

        // The signed-in commenter has blocked another one.
        val client = CommentoWebClient()
        // Fetching the account behind another token gives the hex id to block. checkNotNull fails
        // the test if the server returns no commenter.
        val other = checkNotNull(client.fetchSelf("token-other")?.commenterHex)
        // The screen then acts as the token-me commenter, the same one that makes the block below.
        CommenterStore.commenterToken = "token-me"
        assertTrue(checkNotNull(client.blockCommenter("token-me", other, "c1", null)).success)

        // Copying the captured intent starts the screen exactly as the Blocked accounts preference
        // launched it.
        val screen = Robolectric.buildActivity(BlockedCommentersActivity::class.java, Intent(blocked)).setup().get()
        val list = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        device.run(10) { list.adapter?.count == 1 }
        assertEquals("Blocked accounts", screen.title)
        // The row label is "Commenter " plus the first six characters of the hex id, so a hex id
        // of "a1b2c3d4" reads "Commenter a1b2c3".
        assertEquals("Commenter " + other.take(6), list.adapter.getItem(0))
        list.performItemClick(list, 0, 0)
        device.run(10) { list.adapter?.count == 0 }
        // Checks the server's list as well as the adapter, so the tap must have sent the unblock
        // request.
        assertEquals(0, checkNotNull(client.blockedCommenters("token-me")).commenters.size)
    }
}
