package start

import android.content.Intent
import app.badge.FootballHintWidget
import app.football.FootballScreen
import geometry.Point2
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel
import java.util.Calendar

/** J19, on a device in a desk dock (the badge ignores taps on hand-held devices), during the football season. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class, qualifiers = "desk")
class FootballTest {
    /** J19: the badge opens the game; a won game (100 goals) gives a free licence ad-free days only, it stays free. */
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

        // Goals are counted for a ball in play.
        device.run(10) { game.children.any { it is rs.lib.mp.pixi.SubTextureImage && it !== game.foot.image } }
        repeat(100) { game.onGoal() }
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
