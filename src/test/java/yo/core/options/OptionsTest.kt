/*
 * Changes GeneralOptions on the loaded model, waits until options.json holds the change, then
 * rebuilds the options as a new process would and reads the file back with OptionsLoadTask. settle
 * drains Clock.io and the main looper, so the results of saves and loads have run before the next
 * assertion. saveSignal counts saves, to check that changes made while a save is held up lead to
 * exactly one more save. The last test moves the file to its ".oldFile" name and expects the load
 * to read that instead.
 */
package yo.core.options

import android.os.Looper
import app.thread.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.ModelFixture
import yo.lib.mp.model.ModelFixture.runUntil
import yo.lib.mp.model.YoModel
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Options changed, saved to options.json and read back by a fresh load. */
@RunWith(RobolectricTestRunner::class)
class OptionsTest {
    private val file: File get() = ModelFixture.optionsFile

    @Before
    fun loadModel() = ModelFixture.load()

    /**
     * runCatching turns a missing, half-written or unparsable file into null, so runUntil simply
     * keeps polling.
     */
    private fun savedLastNotifyTime(): Long? = runCatching {
        Json.parseToJsonElement(file.readText()).jsonObject["general"]?.jsonObject
            ?.get("lastNotifyTime")?.jsonPrimitive?.long
    }.getOrNull()

    /** Lets the background thread finish what it was given, then runs its answers on the main thread. */
    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        // While each marker waits on Clock.io, the main looper is idled every 5 ms. A second round
        // covers io work posted by main-thread tasks that the first round ran.
        repeat(2) {
            val latch = CountDownLatch(1)
            Clock.io.post { latch.countDown() }
            while (!latch.await(5, TimeUnit.MILLISECONDS)) looper.idle()
            looper.idle()
        }
    }

    private fun awaitSaved(time: Long) {
        // The file can hold the value before the save's follow-up runs on the main thread; settle
        // lets that finish.
        runUntil { savedLastNotifyTime() == time }
        settle()
    }

    /** As after a restart: the options hold what a new process starts with, then a new load reads the file. */
    private fun restart(): OptionsLoadTask {
        // The assertion proves the reset cleared the value, so an equal value later can only have
        // come from the file.
        YoModel.options.readJson(null)
        assertEquals(0L, GeneralOptions.lastNotifyTime)
        val task = OptionsLoadTask()
        task.start()
        runUntil { task.isFinished }
        settle()
        return task
    }

    @Test
    fun changedOptionIsSavedAndReadBackAfterRestart() {
        val time = System.currentTimeMillis()
        GeneralOptions.lastNotifyTime = time
        awaitSaved(time)

        assertTrue(restart().isSuccess)
        assertEquals(time, GeneralOptions.lastNotifyTime)
        // The debug server name that ModelFixture wrote survives as well, so the whole file was
        // read, not only the general section.
        assertEquals(ModelFixture.serverBase, DebugOptions2.serverName)
    }

    @Test
    fun changesDuringASaveAreSavedByOneMoreSave() {
        var saves = 0
        val listener: (Any?) -> Unit = { saves++ }
        YoModel.options.saveSignal.add(listener)
        val gate = CountDownLatch(1)
        try {
            // The background thread is held, so the first save stays running while the next change comes.
            Clock.io.post { gate.await(10, TimeUnit.SECONDS) }
            val base = System.currentTimeMillis()
            // Two changes before the looper runs lead to a single save.
            GeneralOptions.lastNotifyTime = base + 1
            GeneralOptions.lastNotifyTime = base + 2
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(1, saves)

            // A change while that save is held starts no second save yet.
            GeneralOptions.lastNotifyTime = base + 3
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(1, saves)

            // Once released, the first save ends and exactly one more writes base + 3.
            gate.countDown()
            awaitSaved(base + 3)
            assertEquals(2, saves)
        } finally {
            // Counting down again releases the io thread even when an assertion failed; a latch
            // already at zero ignores it.
            gate.countDown()
            YoModel.options.saveSignal.remove(listener)
        }
    }

    @Test
    fun loadReadsTheOldFileWhenTheFileIsMissing() {
        // The offset keeps this value apart from one an earlier test may have saved moments
        // before, so awaitSaved waits for this save.
        val time = System.currentTimeMillis() + 10
        GeneralOptions.lastNotifyTime = time
        awaitSaved(time)
        val oldFile = File(file.path + ".oldFile")
        try {
            assertTrue(file.renameTo(oldFile))
            assertTrue(restart().isSuccess)
            assertEquals(time, GeneralOptions.lastNotifyTime)
            assertEquals(ModelFixture.serverBase, DebugOptions2.serverName)
        } finally {
            // The file is put back only if the load did not write a new one; the old file is then
            // removed either way.
            if (!file.exists()) oldFile.renameTo(file)
            oldFile.delete()
        }
    }
}
