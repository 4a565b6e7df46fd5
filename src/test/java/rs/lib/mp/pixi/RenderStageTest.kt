/*
 * Runs the headless renderer on its own thread and checks three things: frames tick, a DelayScript
 * driven by the renderer clock reaches its end, and the display tree links an actor to its parent
 * and stage. Setup is posted to the renderer's thread controller, so the stage and tree are built
 * on that thread. The test thread then pumps the main looper and polls the shared atomic and
 * synchronized values. It stops when the script has finished and more than two frames have run, or
 * after ten seconds.
 */
package rs.lib.mp.pixi

import android.os.Looper
import j5.Physics
import nativeengine.JvmNativeEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.android.pixi.AndroidPixiRenderer
import rs.lib.mp.gl.actor.Actor
import script.DelayScript
import java.time.Duration
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * A stage with a container tree (a layer holding an Actor) runs frames on the headless renderer;
 * a DelayScript on the renderer's ticker runs to its finish.
 */
@RunWith(RobolectricTestRunner::class)
class RenderStageTest {

    @Test
    fun stageTicksFramesAndRunsAScript() {
        Physics.engine = JvmNativeEngine
        val renderer = AndroidPixiRenderer("test")
        val log = Collections.synchronizedList(ArrayList<String>())
        lateinit var actor: Actor
        lateinit var stage: RenderStage
        val frames = AtomicInteger()
        val scriptTime = AtomicLong()

        renderer.threadController.post {
            stage = object : RenderStage(renderer) {}
            renderer.stage = stage
            renderer.setViewSize(320, 200)
            val layer = DisplayObjectContainer()
            actor = Actor(ColorQuad())
            layer.addChild(actor)
            stage.addChild(layer)
            renderer.frameEndEvent.add { frames.incrementAndGet() }

            val script = DelayScript(200)
            script.ticker = renderer.clock
            // Tick deltas are added only while the script runs, so the sum is the clock time the
            // script saw; it is checked against the 200 ms below.
            renderer.clock.onTick.add { dt: Any? -> if (script.isRunning) scriptTime.addAndGet(dt as Long) }
            script.onFinishSignal.add { log.add("script finished") }
            script.start()
        }
        renderer.start()

        val deadline = System.currentTimeMillis() + 10_000
        // The main looper and the renderer thread must both move forward, so each turn idles the
        // looper and then sleeps briefly.
        while ((log.isEmpty() || frames.get() <= 2) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        // The renderer is stopped before the asserts, so its thread no longer writes the values
        // read below.
        renderer.stop()

        assertEquals(listOf("script finished"), log.toList())
        assertTrue("script ran ${scriptTime.get()} ms", scriptTime.get() >= 200)
        assertTrue("frames: ${frames.get()}", frames.get() > 2)
        // The content's parent is the actor itself, and the actor reaches the stage through the
        // layer it was added to.
        assertSame(actor, actor.content.parent)
        assertSame(stage, actor.stage)
    }
}
