package start

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import app.badge.FootballHintWidget
import app.football.FootballScreen
import device.Device.getDpi
import geometry.Point2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel
import java.util.Calendar

/** On a device in a desk dock (the badge ignores taps on hand-held devices), during the football season. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class, qualifiers = "desk")
class FootballTest {
    /**
     * The badge opens the game; a finger swept up through the falling ball kicks it up and
     * scores a goal; a won game (100 goals) gives a free licence ad-free days only, it stays free.
     */
    @Test
    fun badgeOpensTheGameAndAWonGameLeavesTheLicenceFree() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        // The program's debug time shift (options.json) moves its clock into the season.
        val shift = Calendar.getInstance().apply { set(2026, Calendar.JUNE, 20, 12, 0) }.timeInMillis - System.currentTimeMillis()
        val options = java.io.File(rs.core.file.AuthState.getRootPath(), "options.json")
        options.writeText(options.readText().trimEnd().dropLast(1) + ",\"time\":{\"debugTimeShift\":$shift}}")
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(activity)
        val badge = Device.find(win.glView.stage2) { it is FootballHintWidget } as FootballHintWidget
        device.touch(activity, badge.localToGlobal(Point2(badge.width / 4, badge.height / 2)))
        val game = win.gameController.game() as FootballScreen

        // The foot is drawn 0.1 inch left of and 0.4 inch above the finger; the sweep runs between two frames.
        val ball = { game.children.firstOrNull { it is rs.lib.mp.pixi.SubTextureImage && it !== game.foot.image } }
        device.run(10) { (ball()?.y ?: 0f) > game.playHeight / 4 }
        val (x, y) = ball()!!.let { it.x to it.y }
        val surface = Device.findView(activity.window.decorView) { it is render.RenderSurfaceView }!!
        val dpi = getDpi()
        for (dy in 20 downTo -20) {
            val finger = game.localToGlobal(Point2(x + dpi * 0.1f, y + dy + dpi * 0.4f))
            val action = if (dy == 20) MotionEvent.ACTION_DOWN else if (dy == -20) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, finger.x, finger.y, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1", (Device.find(game) { it.name == "score" } as scene.actors.LabelText).text)
        device.run(2) { (ball()?.y ?: y) < y - 10 }
        assertTrue(ball()!!.y < y - 10)
        repeat(99) { game.onGoal() }
        device.run(30) { Device.find(game) { (it as? scene.actors.LabelText)?.text?.startsWith("High Score") == true } != null }
        device.run(2)
        val licence = YoModel.licenseManager
        assertTrue(licence.isTrial)
        assertTrue(licence.isFree)
        // The win alert is the window's AndroidDialog.
        val alert = org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(alert.message.contains("You won!"))
    }
}
