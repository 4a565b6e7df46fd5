/*
 * Loads a photo landscape. doInit builds the landscape with the context's photoLandscapeFactory
 * and initialises it with an info whose default view wants sky and is 1024x768 scaled by device
 * density. It then adds the landscape's preload task as a non-progressable child. If the task ends
 * cancelled, the landscape is disposed in doFinish.
 */
package app.landscape2

import device.Device
import rs.core.task.TaskEvent
import id.LandscapeContext
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

class PhotoLandscapeLoadTask(context: LandscapeContext, url: String) :
    LandscapeLoadTask2(context, url) {
    private val url: String

    init {
        // Construction must happen on the stage's thread.
        context.stage.threadController.checkThread()
        this.url = url
        this.name = "PhotoLandscapeLoadTask, uri:" + url
    }

    private fun buildLandscapeInfo(): LandscapeInfo {
        val scale = Device.density
        val info = LandscapeInfo(this.url)
        val m = LandscapeManifest()
        val manifest = m.defaultView
        manifest.wantSky = true
        // Example: at density 2 the view is 2048x1536.
        manifest.width = (1024 * scale).toInt()
        manifest.height = (768 * scale).toInt()
        info.manifest = m
        return info
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (this.isCancelled) {
            this.landscape.dispose()
        }
    }

    protected override fun doInit() {
        super.doInit()
        val factory =
            this.context.photoLandscapeFactory
                ?: throw IllegalStateException("LandscapeContext.photoLandscapeFactory is not set")
        val landscape = factory.invoke(this.url)
        val info = buildLandscapeInfo()
        landscape.initialize(this.context, info)
        val preloadTask = landscape.createPreloadTask()
        preloadTask.isProgressable = false
        this.add(preloadTask, false)
        this.landscape = landscape
    }
}
