/*
 * Seeds the comment server with another reader's comment on the village's path, then opens the
 * card on an empty Intent and waits for that comment to appear. It posts the test user's own
 * comment, deletes it, and blocks the other reader, checking each row's action label. It ends with
 * a footer adapter check, binding one holder twice with two error messages.
 */
package start

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.commenter.CommenterStore
import commento.client.CommentoUrls
import commento.client.CommentoWebClient
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import signin.SignInStandIn
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.lib.mp.model.landscape.NativeLandscapeIds

/** On the card's intent (the village's card): the comments on the comment server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class, qualifiers = "w360dp-h1200dp")
class CommentsTest {
    /**
     * Another reader's comment is listed; a blank comment is not sent; Send signs in and posts; the
     * own comment is deleted and the other reader blocked, each leaving the list.
     */
    @Test
    fun commentsListPostDeleteBlock() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        // The comment path is built from the village's short id, so the seeded comment lands on
        // the card this test opens.
        val path = CommentoUrls.landscapePath(NativeLandscapeIds.findShortId("com.yowindow.village"))
        // The commenter hex is set only for the seeding post and then cleared, so the card's user
        // is not the author of "Nice view" and is offered Block rather than Delete on it.
        CommenterStore.commenterHex = "another"
        CommentoWebClient().postComment("another-reader", path, "Nice view", "root")
        CommenterStore.commenterHex = null
        // Queues the token that the next sign-in returns, which Send uses when it signs in before
        // posting.
        SignInStandIn.signInNext("my-token")
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, Intent()).setup().get()
        val root = card.window.decorView
        // EditText is excluded so that the editor's own text never matches a comment row.
        val comment = { text: String -> Device.findView(root) { it is TextView && it !is EditText && it.text.toString() == text } }
        // The action button is the second child of the row's third child, so this lookup depends
        // on the row layout.
        val action = { text: String -> ((comment(text)!!.parent as ViewGroup).getChildAt(2) as ViewGroup).getChildAt(1) }
        device.run(30) { comment("Nice view") != null }
        assertTrue(comment("Nice view") != null)

        val editor = root.findViewById<EditText>(R.id.editor)
        val send = root.findViewById<View>(R.id.send)
        editor.setText("   ")
        // Whitespace-only text counts as blank, so Send stays disabled.
        assertFalse(send.isEnabled)
        editor.setText("Hello from London")
        send.performClick()
        device.run(30) { comment("Hello from London") != null }
        assertTrue(comment("Hello from London") != null)

        assertTrue((action("Hello from London") as TextView).text == "Delete")
        action("Hello from London").performClick()
        device.run(30) { comment("Hello from London") == null }
        assertTrue(comment("Hello from London") == null)
        assertTrue((action("Nice view") as TextView).text == "Block")
        action("Nice view").performClick()
        device.run(30) { comment("Nice view") == null }
        assertTrue(comment("Nice view") == null)

        // A second load error shows its own message on the reused footer row, as the list pools the row's holder.
        val adapter = cover.FooterViewAdapter()
        adapter.setLoadingStatus(state.SubmitStatus.ERROR)
        // The view type passed is ERROR's ordinal, so the holder is the error footer row.
        val holder = adapter.onCreateViewHolder(android.widget.FrameLayout(RuntimeEnvironment.getApplication()), state.SubmitStatus.ERROR.ordinal)
        for (message in listOf("Timeout", "No network")) {
            adapter.setErrorMessage(message)
            // Binding the same holder again must replace the old message, which is what a pooled
            // footer row needs.
            adapter.onBindViewHolder(holder, 0)
            assertTrue(holder.itemView.findViewById<TextView>(R.id.message).text.toString() == message)
        }
    }
}
