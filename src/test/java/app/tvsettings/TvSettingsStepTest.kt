package app.tvsettings

import android.os.Bundle
import android.os.Looper
import androidx.leanback.app.GuidedStepSupportFragment
import app.host.TaskHostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.core.task.TaskAsyncAccess
import yo.core.options.AppOptions
import yo.lib.mp.model.ModelFixture
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ModelFixture.runUntil
import app.thread.Clock
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * J30: the TV water step, shown by a host activity that waits for the model's load (the program's
 * TV settings screen is not in the tree): it offers On and Off with the current choice checked, and a
 * click on Off turns the water off.
 */
@RunWith(RobolectricTestRunner::class)
class TvSettingsStepTest {
    class TvHostActivity : TaskHostActivity(TaskAsyncAccess { YoModel.loadTask }) {
        override fun onCreate(savedInstanceState: Bundle?) {
            // A TV activity's theme carries the guided-step attributes.
            theme.applyStyle(androidx.leanback.R.style.Theme_Leanback_GuidedStep, false)
            super.onCreate(savedInstanceState)
        }

        override fun initHost(state: Bundle?) {
            GuidedStepSupportFragment.addAsRoot(this, WaterStepFragment(), android.R.id.content)
        }
    }

    @Before
    fun loadModel() = ModelFixture.load()

    @Test
    fun waterStepShowsTheChoiceAndTurnsWaterOff() {
        AppOptions.setWaterEnabled(true)
        val activity = Robolectric.buildActivity(TvHostActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val step = activity.supportFragmentManager.fragments.single() as WaterStepFragment
        assertEquals(listOf("On", "Off"), step.actions.map { it.title.toString() })
        assertEquals(listOf(true, false), step.actions.map { it.isChecked })

        step.onGuidedActionClicked(step.actions[1])
        assertFalse(AppOptions.isWaterEnabled())
        awaitSaved { it.contains("\"waterEnabled\":false") }
        step.onGuidedActionClicked(step.actions[0])
        assertTrue(AppOptions.isWaterEnabled())
        awaitSaved { !it.contains("waterEnabled") }
    }

    /** Waits until options.json, as the options' save writes it, passes [check], and the save has finished. */
    private fun awaitSaved(check: (String) -> Boolean) {
        runUntil { runCatching { check(ModelFixture.optionsFile.readText()) }.getOrDefault(false) }
        repeat(2) {
            val latch = CountDownLatch(1)
            Clock.io.post { latch.countDown() }
            runUntil { latch.await(5, TimeUnit.MILLISECONDS) }
        }
    }
}
