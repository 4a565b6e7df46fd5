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
import rs.lib.mp.spine.SpineAnimationState
import script.DelayScript
import java.time.Duration
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * A stage with a container tree (a layer holding an Actor) runs frames on the headless renderer;
 * a DelayScript on the renderer's ticker runs to its finish, and a skeleton (wave.json, on the
 * JVM stand-in of the native engine) plays a one-shot animation whose event and complete
 * callbacks reach its track listener.
 */
@RunWith(RobolectricTestRunner::class)
class RenderStageTest {

    @Test
    fun stageTicksFramesRunsAScriptAndPlaysASkeletonAnimation() {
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
            renderer.clock.onTick.add { dt: Any? -> if (script.isRunning) scriptTime.addAndGet(dt as Long) }
            script.onFinishSignal.add { log.add("script finished") }
            script.start()

            val spine = Physics.engine.getSpine()
            val json = javaClass.getResourceAsStream("wave.json")!!.readBytes()
            val ptrs = LongArray(3)
            val handle = spine.addSkeleton(1, spine.createSpineManager("test"), "test.atlas", arrayOf("wave.json"), null, arrayOf(json), ptrs)
            val state = SpineAnimationState(1)
            state.cptr = ptrs[1]
            state.setAnimation(0, "wave", false).setListener { _, type, _, event ->
                if (type == 5) log.add("event $event")
                if (type == 3) log.add("animation complete")
            }
            renderer.clock.onTick.add { dt: Any? -> spine.update(handle, 1, (dt as Long) / 1000f) }
        }
        renderer.start()

        val deadline = System.currentTimeMillis() + 10_000
        while (log.size < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        renderer.stop()

        assertEquals(setOf("script finished", "event hello", "animation complete"), log.toSet())
        assertTrue(log.toString(), log.indexOf("event hello") < log.indexOf("animation complete"))
        assertTrue("script ran ${scriptTime.get()} ms", scriptTime.get() >= 200)
        assertTrue("frames: ${frames.get()}", frames.get() > 2)
        assertSame(actor, actor.content.parent)
        assertSame(stage, actor.stage)
    }
}
