/*
 * Loads a landscape by id. It resolves a builder from the context registry, falling back to the
 * default landscape, and syncs a LandscapeInfo. It then builds and initializes the landscape and
 * adds its preload task as a child. Timing starts in doInit and is printed in doFinish.
 */
package app.landscape2

import time.Clock
import id.LandscapeContext
import rs.core.p
import rs.core.severe
import rs.core.task.RsTask
import rs.core.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeLoadTask(context: LandscapeContext, landscapeId: String) :
    LandscapeLoadTask2(context, landscapeId) {
  private lateinit var glInfo: LandscapeInfo
  private var reportLoadTime = false
  private var startMs = 0L

  init {
    name = "LandscapeClassLoadTask, landscapeId=$landscapeId"
  }


  override fun doFinish(e: TaskEvent) {
    super.doFinish(e)
    // reportLoadTime is set only after the landscape was initialized, so the log and disposal skip
    // runs that never built one.
    if (reportLoadTime) {
      val rendererName = landscape.getRenderer().name
      val info = checkNotNull(landscape.info)
      p("[$rendererName] \"${info.manifest.name}\"" + " landscape load time: ${(Clock.now() - startMs) / 1000f} sec")
    }
    // A cancelled run that already initialized a landscape disposes it, since nobody else receives
    // it.
    if (isCancelled && reportLoadTime) {
      landscape.dispose()
    }
  }

  override fun doInit() {
    super.doInit()
    startMs = Clock.now()
    val registry = context.landscapeRegistry
    var builder = registry.getBuilder(landscapeId)
    if (builder == null) {
      severe("landscape not found, id=$landscapeId")
      // landscapeId is reassigned, so the LandscapeInfo and later messages use the default id.
      landscapeId = YoModel.landscapeManager.defaultLandscapeId
      builder = registry.getBuilder(landscapeId)
      // Throws when even the default id has no builder.
      check(builder != null) { "landscape not found landscapeId=${landscapeId}, defaultLandscapeId=${YoModel.landscapeManager.defaultLandscapeId}" }
    }
    glInfo = LandscapeInfo(landscapeId)
    val task = glInfo.syncToMainInfo()
    task.onFinishCallback = object : RsTask.FinishCallback {
      override fun onFinish(event: TaskEvent) {
        if (!task.isSuccess) return
        // builder is non-null here, because both lookup paths either found one or threw at the
        // check above.
        this@LandscapeLoadTask.landscape = builder!!.invoke() as Landscape
        // Stops without initializing if the built landscape or the context was disposed while info
        // synced.
        if (landscape.isDisposed || context.isDisposed) {
          // disposed
          return
        }
        check(glInfo.views.isNotEmpty())
        landscape.initialize(context, glInfo)
        reportLoadTime = true
        val preloadTask = landscape.createPreloadTask()
        this@LandscapeLoadTask.add(preloadTask, false)
      }
    }
    this.add(task, false)
  }
}
