/*
 * Draws a country flag on a vertical line inside a landscape part, loading the flag texture by
 * country code and reloading it when the location or heading changes. The preload task is wrapped
 * in a timeout with errors ignored. When a load succeeds, the old view is disposed and a new line
 * and flag sprite are built, but only if the part is attached. flagCode is shared by the loaders
 * and the location listener, so an unchanged code skips a reload; disposeFlag clears it, so the
 * next event reloads. A FallAnimation may animate the flag into place.
 */
package flags

import app.landscape2.LandscapePart
import app.location.FeedTask
import id.LandscapeContext
import landscape.UpdateDelta
import color.ColorTransformUtils
import rs.core.event.EventData
import rs.core.event.EventListener
import rs.core.log
import rs.core.task.RsTask
import rs.core.task.TaskEvent
import rs.core.task.TimeoutTask
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TextureTask
import weather2.AppdataTextureTask
import debug.DebugFlags
import sprite.FlagSprite

class LocationFlagView(name: String, distance: Float) : LandscapePart(name) {
    private var flagTask: TextureTask? = null
    var topMargin = 0f
    var flagView: FlagSprite? = null
        private set
    private var flagCode: String? = null
    private var fallAnimation: FallAnimation? = null
    var flagSize = 40f
    private var lineWidth = 2.5f
    private var lineColor = 0xaaaaaa
    private var colorAmount = 0.25f
    /**
     * vectorY2 metres times pixelsPerMeter, truncated; for example, 50 * 2.5 gives 125.
     */
    val scaledHeight: Int
        get() = (vectorY2 * pixelsPerMeter).toInt()
    val topPixels: Int
        get() = (topMargin * pixelsPerMeter).toInt()

    private val colorTransform = ColorTransformUtils.create()


    init {
        setDistance(distance)
    }

    override fun onAttach() {
        log("doAttach(), this=" + this)

        // A flag preloaded before attach is built here, because FlagLoadListener skips building
        // the view while the part is detached.
        flagTask?.let {
            if (it.isSuccess) {
                val texture = it.texture as MpTexture
                createFlagView(texture)
            }
        }
        context2.platform().locationSignal.add(locationListener)
    }

    /**
     * Returns null while location is disabled, so there is no preload; the code is also stored so
     * that a later location event with the same code skips reloading.
     */
    override fun createPreloadTask(): RsTask? {
        if (isPreloadDisabled()) return null
        log("doCreatePreloadTask(), this=" + this)
        val code = computeFlagCode()
        flagCode = code
        val task = createFlagTask(code)
        flagTask = task
        // Caps the preload wait at 500 and ignores errors, so a slow or failed flag does not hold
        // back the part's preload.
        val timeout = TimeoutTask(500, task)
        timeout.setIgnoreErrors(true)
        return timeout
    }

    override fun onDetach() {
        log("doDetach(), this=" + this)
        context2.platform().locationSignal.remove(locationListener)
        // disposeFlag throws when there is no view, hence the null check.
        if (flagView != null) disposeFlag()
    }

    override fun onDispose() {
        log("doDispose(), this=" + this)
        val task = flagTask
        if (task != null) {
            // The texture is released before the task is cancelled, and the task is dropped so
            // that a later attach cannot rebuild from it.
            task.texture?.release()
            task.cancel()
            flagTask = null
        }
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (flagView == null) return
        // The tint and alpha depend on the landscape, the camera and the size, so they are
        // recomputed only when one of these changes.
        if (delta.landscapeChanged || delta.cameraChanged || delta.sizeChanged) {
            updateColorTransform()
        }
    }

    private fun computeFlagCode(): String {
        // Falls back to "us" in the debug modes or when settings give no country code.
        return if (DebugFlags.disableFlags || DebugFlags.offlineMode)
            "us"
        else
            context2.platform().settings().countryCode() ?: "us"
    }

    private fun isPreloadDisabled(): Boolean {
        /*
        preload flag task won't start if location is disabled and there is no preloaded task
        still,  a task will start on location change event
         */
        return context2.platform().settings().isLocationDisabled()
    }

    /**
     * With location disabled, any shown flag is removed; otherwise a new load starts only when the
     * code differs from flagCode, which is null after a dispose.
     */
    private val locationListener = EventListener<EventData> {
        val delta = it.data as FeedTask
        if (delta.locationChanged || delta.headingChanged) {
            if (isPreloadDisabled()) {
                if (flagView != null) disposeFlag()
            } else {
                val code = computeFlagCode()
                if (flagCode == code) return@EventListener
                startFlagLoad(code)
            }
        }
    }

    /**
     * Added once to a task's finish signal; a failed load changes nothing and keeps the current
     * flag.
     */
    private inner class FlagLoadListener(private val loadTask: AppdataTextureTask, private val code: String) :
        EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            if (!loadTask.isSuccess) return
            val texture = loadTask.texture as MpTexture
            // Schedules releaseTexture on the GL thread, which calls create() on the texture
            // unless it is already disposed.
            glContext.runOnGlThread { releaseTexture(texture) }
            if (flagView != null) disposeFlag()
            flagCode = code
            // While detached, only flagCode is updated; onAttach builds the view later from
            // flagTask.
            if (attached) {
                createFlagView(texture)
            }
        }

        private fun releaseTexture(texture: MpTexture) {
            if (texture.isDisposed) return
            texture.create()
        }

    }

    private fun createFlagTask(code: String): TextureTask {
        val path = "flag/256/" + code + ".png"
        // For example, the code "de" gives "flag/256/de.png"; the age limit 60 * 60000 * 24 * 7 is
        // 604800000, one week when read as milliseconds.
        val task = AppdataTextureTask(glContext, path, 60 * 60000L * 24 * 7)
        task.setVersion(4)
        // Every start of the task queues it on the landscape.
        task.onStartSignal.each { queueFlagTask(task) }
        task.onFinishSignal.addOnce(FlagLoadListener(task, code))
        return task
    }

    private fun startFlagLoad(code: String) {
        // The previous task is cancelled, but its texture is kept until the new load succeeds.
        val previous = flagTask
        previous?.cancel()
        val task = createFlagTask(code)
        // Once the new flag has replaced the old view, the previous texture is released.
        task.onFinishSignal.addOnce(EventListener<TaskEvent> { if (task.isSuccess) previous?.texture?.release() })
        task.start()
        flagTask = task
    }

    private fun queueFlagTask(task: AppdataTextureTask) {
        landscape.enqueue(task)
    }

    private fun disposeFlag() {
        // Precondition: a view must exist.
        if (flagView == null) throw IllegalStateException("myFlag is null")
        fallAnimation?.cancel()
        fallAnimation = null
        // Removes both the line and the flag sprite from the container.
        container.removeChildren()
        flagView = null
        flagCode = null
    }

    private fun createFlagView(texture: MpTexture) {
        val munit = pixelsPerMeter
        val line = ColorQuad()
        // For example, scaledHeight 125 and topPixels 25 give a line at y -100 with height 100, so
        // it ends at y 0.
        line.y = topPixels - scaledHeight.toFloat()
        line.setSize(lineWidth * munit, scaledHeight - topPixels.toFloat())
        line.setColor(lineColor)
        container.addChild(line)
        val flagHeight = (flagSize * munit).toInt()
        // Width keeps the texture's aspect ratio: a 256x128 texture at a flag height of 80 gives a
        // width of 160.
        val flagWidth = ((texture.width * flagHeight).toFloat() / texture.height).toInt()
        val alpha = context2.flagAlpha()
        val flag = FlagSprite(texture)
        flag.y = topPixels - scaledHeight.toFloat()
        flag.setSize(flagWidth, flagHeight)
        flag.setFlagAlpha(alpha)
        container.addChild(flag)
        this.flagView = flag
        updateColorTransform()

        //animated falling
        if (context2.settings.featureFlags.isEnabled(5) && context2.isLandscapeVisible) {
            val fallAnimation = FallAnimation(this)
            fallAnimation.start()
            this.fallAnimation = fallAnimation
        }
    }

    /**
     * Requires both flagView and sprite; it tints the sprite 25% toward white, then multiplies in
     * the landscape's color transform for distance2.
     */
    private fun updateColorTransform() {
        val alpha = context2.flagAlpha()
        val flag = flagView ?: throw IllegalStateException("Required value was null.")
        val sprite = sprite ?: throw IllegalStateException("Required value was null.")
        flag.setFlagAlpha(alpha)
        val colorTransform = sprite.requestColorTransform()
        ColorTransformUtils.setTint(colorTransform, 0xffffff, colorAmount)
        LandscapeContext.computeColorTransform(context2, this@LocationFlagView.colorTransform, distance2)
        ColorTransformUtils.multiply(colorTransform, this@LocationFlagView.colorTransform, colorTransform)
        sprite.applyColorTransform()
    }
}
