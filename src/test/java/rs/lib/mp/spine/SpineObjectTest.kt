/*
 * Loads a Spine skeleton from a temp folder and plays its one animation to the end on the headless
 * renderer. The folder holds a two-line atlas naming a 2x2 PNG made with Bitmap, plus the skeleton
 * JSON copied from the test resources. Loading, adding to the stage and starting playback all
 * happen on the renderer thread, in the load task's finish callback. The test thread pumps the
 * main looper until the listener logs completion or ten seconds pass, then checks the log order.
 */
package rs.lib.mp.spine

import android.graphics.Bitmap
import android.os.Looper
import j5.Physics
import nativeengine.JvmNativeEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.android.pixi.AndroidPixiRenderer
import rs.lib.mp.pixi.RenderStage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.Collections

/**
 * A SpineObject is loaded from a folder (atlas, skeleton, texture) by SpineObjectLoadTask, put on a
 * running stage and played: its frame updates advance the skeleton on the JVM stand-in of the
 * native engine until the one-shot animation completes and its track listener hears the event and
 * the completion.
 */
@RunWith(RobolectricTestRunner::class)
class SpineObjectTest {

    @Test
    fun loadedSpineObjectPlaysAnAnimationToItsEnd() {
        Physics.engine = JvmNativeEngine
        val folder = Files.createTempDirectory("spine").toFile()
        // The atlas page name and size must match the PNG written below.
        File(folder, "test.atlas").writeText("test.png\nsize: 2,2\n")
        File(folder, "wave.json").writeBytes(javaClass.getResourceAsStream("wave.json")!!.readBytes())
        val png = ByteArrayOutputStream()
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        File(folder, "test.png").writeBytes(png.toByteArray())

        val renderer = AndroidPixiRenderer("test")
        val log = Collections.synchronizedList(ArrayList<String>())
        renderer.threadController.post {
            val stage = object : RenderStage(renderer) {}
            renderer.stage = stage
            renderer.setViewSize(320, 200)
            val manager = RsSpineManager(renderer)
            val task = SpineObjectLoadTask(manager, folder.path, "test", arrayOf("wave.json"))
            // The callback runs once loading ends; checkNotNull fails there if no object was
            // built.
            task.onFinishCallback = { e ->
                val loaded = e.task as SpineObjectLoadTask
                log.add("loaded ${loaded.isSuccess}")
                val spineObject = checkNotNull(loaded.spineObject)
                stage.addChild(spineObject)
                spineObject.isPlaying = true
                spineObject.setAnimation(0, "wave", false).setListener { _, type, _, event ->
                    if (type == 5) log.add("event $event")
                    // The final check needs exactly one event entry followed by one completion
                    // entry; the listener ignores all other types.
                    if (type == 3) log.add("animation complete")
                }
            }
            task.start()
        }
        renderer.start()

        val deadline = System.currentTimeMillis() + 10_000
        // The loop ends as soon as completion is logged, so a finished run does not wait out the
        // ten seconds.
        while (!log.contains("animation complete") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        // The renderer is stopped before the folder is deleted, so no load can still be reading
        // from it.
        renderer.stop()
        folder.deleteRecursively()

        assertEquals(listOf("loaded true", "event hello", "animation complete"), log.toList())
    }
}
