/*
 * Sets up an Android GL view whose rendering starts with a preload task and can show a button HUD
 * and a text readout of performance stats. When the GL surface is created, a CompositeTask is
 * built, the subclass adds its work through the abstract doGlSurfaceCreated(task), and the task is
 * started. On success, onGlPreloadFinish builds the HUD only if a UI atlas task was registered,
 * lays it out and starts listening for stage resizes. Each rendered frame caches renderer counters
 * and, when a monitor TextView is set, posts a text update through the Clock thread controller.
 */
package yo.lib.gl.ui.app

import android.annotation.SuppressLint
import android.app.Activity
import android.widget.TextView

import app.hud.ControlLayoutRegistry
import app.hud.DeviceTypes
import app.hud.RsButton
import app.hud.ToolbarPanel

import layouts.RowLayout

import app.thread.Clock

import resource.ResourceLocator

import rs.core.event.EventListener
import rs.core.event.add
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.UiTextureAtlasLoadTask
import rs.lib.mp.ui.LayoutContainer2

import screen.RadarViewModel

import weather2.WeatherStage

import yo.lib.gl.YoGlView

import kotlin.math.floor

@SuppressLint("ObsoleteSdkInt")
abstract class SimpleYoGlView(activity: Activity) : YoGlView(activity) {
    /**
     * Set only in doGlSurfaceCreated, so doDispose checks isInitialized before cancelling it.
     */
    private lateinit var glPreloadTask: CompositeTask
    private lateinit var buttonContainer: LayoutContainer2
    /**
     * Becomes true only after a successful preload, which is also when onResize is added;
     * doDispose uses it to decide whether to remove that listener.
     */
    protected var isGlPreloaded = false
    protected var monitorTextView: TextView? = null
    protected var lastFps = 0
    protected var lastDrawCount = 0

    protected var lastTotalQuadCount = 0
    /**
     * Set by preloadXxhdpiUiAtlasTask; when non-null at preload finish, the HUD is built, and
     * doLayout does nothing while it is null.
     */
    protected var uiAtlasTask: TextureAtlasLoadTask? = null

    protected val charArray = CharArray(128)
    /**
     * Added to stage.rsEvents in onGlPreloadFinish so the HUD is placed again whenever the stage
     * reports an event there.
     */
    private val onResize = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            layout()
        }
    }
    private fun doFillButtons(buttonContainer: LayoutContainer2) {}
    protected abstract fun doGlSurfaceCreated(task: CompositeTask)
    /**
     * Button spacing scales with the control manager, e.g. scale 2 gives 16.
     */
    private fun doCreateButtonContainer(): LayoutContainer2 {
        val controlManager = stage.controlManager
        val layout = RowLayout()
        layout.spacing = controlManager.scale * 8
        val result = LayoutContainer2(layout)
        doFillButtons(result)
        return result
    }

    private fun doCreateHud(): DisplayObjectContainer {
        buttonContainer = doCreateButtonContainer()
        return buttonContainer
    }

    private fun layout() {
        doLayout()
    }

    protected open fun doLayout() {
        // buttonContainer is lateinit and is created only when uiAtlasTask was set at preload
        // finish, so reading it without this check would throw.
        if (uiAtlasTask == null) return
        // Pins the container to the top-right corner: with scale 2 the padding is 16, so x is
        // stage.width minus the container width minus 16, and y is 16.
        val padding = 8 * stage.controlManager.scale
        buttonContainer.validate()
        buttonContainer.x = stage.width - buttonContainer.width - padding
        buttonContainer.y = padding
    }

    protected open fun doDrawFrame() {}
    protected open fun doCreateTheme(): ControlLayoutRegistry {
        // The theme depends on stage visibility and size, so it is built only after the UI atlas
        // has loaded.
        val deviceType = DeviceTypes.getDeviceType(stage.isVisible(), stage.width, stage.height)
        return ToolbarPanel(stage.controlManager, deviceType)
    }

    override fun doDispose() {
        if (::glPreloadTask.isInitialized) {
            if (glPreloadTask.isRunning) {
                glPreloadTask.cancel()
            }
        }
        if (isGlPreloaded) {
            stage.rsEvents.remove(onResize)
        }
        super.doDispose()
    }

    fun onDrawFrame() {
        doDrawFrame()
        lastFps = renderer.fps
        lastDrawCount = renderer.drawCount
        lastTotalQuadCount = renderer.quadCount
        if (monitorTextView != null) {
            Clock.getThreadController().post {
                val builder = doFormatMonitor()
                val chars = this.charArray
                builder.getChars(0, builder.length, chars, 0)
                // Read once into a local so the null check and setText use the same value even if
                // the field is cleared before the posted block runs.
                val monitorTextView = monitorTextView
                monitorTextView?.setText(builder.toString())
            }
        }
    }

    protected open fun doFormatMonitor(): StringBuilder {
        // Used heap in MiB is allocated minus free memory, each divided by 2^20 bytes.
        val memory = (Runtime.getRuntime().totalMemory() / 1048576.0 - Runtime.getRuntime().freeMemory() / 1048576.0)
        val maxJavaHeap = Runtime.getRuntime().maxMemory() / 1048576.0
        val builder = StringBuilder()
        builder.setLength(0)
        builder.append("FPS: $lastFps  Draw count: $lastDrawCount").append("\n")
        // floor(10 * x) / 10 truncates to one decimal, e.g. 123.46 becomes 1234 / 10 = 123.4.
        builder.append("Memory: ").append(floor(10 * memory) / 10f).append("/").append(floor(10 * maxJavaHeap) / 10.0).append(" MB")
        return builder
    }

    protected open fun doGlPreloadFinish() {}

    /**
     * A failed or unsuccessful preload leaves isGlPreloaded false, so no HUD, layout or resize
     * listener is set up.
     */
    fun onGlPreloadFinish(event: TaskEvent) {
        if (!event.task.isSuccess) return
        isGlPreloaded = true
        if (uiAtlasTask != null) {
            stage.controlManager.setProperties(RadarViewModel.defaultProperties.build())
            stage.addChild(doCreateHud())
        }
        doGlPreloadFinish()
        layout()
        stage.rsEvents.add(onResize)
    }

    override fun doGlSurfaceCreated() {
        val task = CompositeTask()
        glPreloadTask = task
        // Frame listening starts before the preload task runs, so onDrawFrame is called from the
        // first rendered frame.
        renderer.frameListeners.add(::onDrawFrame)
        task.name = "glPreload"
        task.setOnFinishCallbackFun(::onGlPreloadFinish)
        // The subclass must add its subtasks here, before task.start().
        doGlSurfaceCreated(task)
        task.start()
    }

    protected fun fillABButtons(buttonContainer: LayoutContainer2) {
        buttonContainer.addChild(RsButton().apply { init(); clickSignal.add(onAAction); setText("A") })
        buttonContainer.addChild(RsButton().apply { init(); clickSignal.add(onBAction); setText("B") })
    }

    protected open fun doAAction() {}
    protected open fun doBAction() {}

    protected fun preloadXxhdpiUiAtlasTask(): UiTextureAtlasLoadTask =
        UiTextureAtlasLoadTask(renderer, ResourceLocator("xxhdpi/ui.png"), ResourceLocator("xxhdpi/ui.bin")).also {
            it.setOnFinishCallbackFun { _ ->
                WeatherStage.instance.setTexturePool(it.requireUiAtlas())
                stage.controlManager.screen = doCreateTheme()
            }
            // Storing the task here is what makes onGlPreloadFinish build the HUD.
            this.uiAtlasTask = it
        }

    protected fun fullFormatMonitor(): StringBuilder {
        val memory = (Runtime.getRuntime().totalMemory() / 1048576.0 - Runtime.getRuntime().freeMemory() / 1048576.0)
        val maxJavaHeap = Runtime.getRuntime().maxMemory() / 1048576.0

        val builder = StringBuilder()
        builder.setLength(0)
        // Same layout as doFormatMonitor but truncated to two decimals, e.g. 123.456 becomes
        // 123.45. It also adds the quad count, the renderer's texture memory, and a total of
        // texture memory plus allocated heap in whole MiB.
        builder
            .append("FPS: ").append(lastFps).append("\n")
            .append("Draw count: ").append(lastDrawCount).append("\n")
            .append("Quad count: ").append(lastTotalQuadCount).append("\n")
            .append("Memory: ").append(floor(100 * memory) / 100f).append("/").append(floor(100 * maxJavaHeap) / 100.0).append(" MB").append("\n")
            .append("\n")
            .append("App Texture Manager: ").append(renderer.textureMemory.toString()).append(" MB").append("\n")
            .append("Total: ").append(floor(renderer.textureMemory + floor(Runtime.getRuntime().totalMemory() / 1048576.0)) * 100 / 100f).append(" MB")

        return builder
    }

    /**
     * Clicks only post doAAction to the Clock thread controller, so the action runs later rather
     * than inside the click handler.
     */
    private val onAAction = object : EventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            Clock.getThreadController().post { doAAction() }
        }
    }
    private val onBAction = object : EventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            Clock.getThreadController().post { doBAction() }
        }
    }
}
