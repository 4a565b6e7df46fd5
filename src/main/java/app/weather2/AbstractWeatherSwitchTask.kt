/*
 * Base script that swaps the landscape, season and sample weather for a slideshow slide and
 * reports when it is ready. start() marks the script not ready and posts a step that registers a
 * restart action, renames the location and calls onDaySwitched. That action runs the subclass's
 * initialize, then a chain of posts on the GL thread dispatcher that ends by setting the switch
 * day and marking the script ready. switchLandscape and loadWeatherFiles are the helpers
 * subclasses call; each calls back once the landscape, the season load or both weather files have
 * finished.
 */
package app.weather2

import time.Clock
import script.ScriptBase
import app.landscape2.Landscape
import app.location.LocationModel
import app.preload.AppWindow
import app.screen2.LandscapeHudView
import moment.MomentModel
import platform.Platform
import rs.core.event.SimpleEventListener
import rs.core.json.JsonDiskLoadTask
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.core.thread.ThreadController
import rs.core.thread.ThreadDispatcher
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.debug.DebugWeatherUtil
import action.Action

abstract class AbstractWeatherSwitchTask(protected val controller: SlideshowController) : ScriptBase() {
    val window: AppWindow
        get() = controller.win
    val threadController: ThreadController
        get() = window.glThreadController
    val landscapeView: LandscapeHudView
        get() = window.glView.landscapeView

    val landscape7: Landscape
        get() = landscapeView.landscape

    /** The landscape shown. */
    val landscape: Landscape
        get() = landscape7
    val landscapeContext: LocationModel
        get() = window.session.locationModel
    val landscapeConfig: MomentModel
        get() = window.session.landscapeConfig

    /**
     * Track set on the landscape after a switch; switchLandscape replaces it when given a non-null
     * name.
     */
    private var swipeName: String = "daySwipe"

    private var title: String? = null

    private var daySwitchEnabled = true

    /**
     * The setter takes a JVM name because setDaySwitchEnabled(Boolean) below already has the name
     * the property setter would get.
     */
    var isDaySwitchEnabled: Boolean
        get() = daySwitchEnabled
        @JvmName("assignDaySwitchEnabled")
        set(value) {
            daySwitchEnabled = value
        }

    override fun start() {
        super.start()
        // Stays false until applyDaySwitch ends the restart sequence.
        setReady(false)

        val location = landscapeConfig.locationModel
        // The location is read now, but the rename and the restart registration run later on the
        // platform dispatcher.
        Platform.dispatcher().post { applyLandscapeName(location, this) }
    }

    /**
     * Subclasses prepare their slide here and must run callback for the switch sequence to
     * continue.
     */
    protected abstract fun initialize(callback: Action)

    private fun runSwitchSequence() {
        initialize { stepOne(this) }
    }

    private fun stepOne(p: AbstractWeatherSwitchTask) {
        val s = p.threadController.dispatcher()
        // The GL thread dispatcher is reset before the first post, and stepTwo resets it once
        // more.
        s.reset()
        s.post { stepTwo(s, p) }
    }

    private fun stepTwo(s: ThreadDispatcher, p: AbstractWeatherSwitchTask) {
        s.reset()
        s.post { stepThree(s, p) }
    }

    /**
     * Each step only queues the next, so applyDaySwitch runs after five posts on this dispatcher
     * have run in turn.
     */
    private fun stepThree(s: ThreadDispatcher, p: AbstractWeatherSwitchTask) {
        s.post { stepFour(s, p) }
    }

    private fun stepFour(s: ThreadDispatcher, p: AbstractWeatherSwitchTask) {
        s.post { stepFive(s, p) }
    }

    private fun stepFive(s: ThreadDispatcher, p: AbstractWeatherSwitchTask) {
        s.post { applyDaySwitch(p) }
    }

    private fun applyDaySwitch(p: AbstractWeatherSwitchTask) {
        p.setSwitchDay(Platform.currentDay())

        // 6. Отчёт о готовности
        p.setReady(true)
    }

    private fun invokeCallback(callback: () -> Unit, event: TaskEvent) {
        callback()
    }

    // Пост-инициализация: обновляем UI контекст, ждём загрузку сезона, уведомляем колбэк
    private fun afterLandscapeReady(callback: () -> Unit) {
        // 2. Обновляем uiContext
        landscapeView.uiContext.refresh()

        // 3. Если идёт загрузка сезона, ждём её завершения
        if (landscape7.isLoadingSeason) {
            landscape7.seasonLoadFinished.subscribe(object : SimpleEventListener {
                override fun onEvent() {
                    // Unsubscribing first makes the listener fire once, so a later season load
                    // does not finish this switch again.
                    landscape7.seasonLoadFinished.unsubscribe(this)
                    completeSwitch(callback)
                }
            })
            return
        }

        completeSwitch(callback)
    }

    private fun completeSwitch(callback: (() -> Unit)?) {
        // 4. Инициируем побочный трек, если он включён
        if (daySwitchEnabled) {
            // Skipped when isDaySwitchEnabled is false, so no track is set.
            landscape7.setTrack(swipeName)
        }

        // 7. Хук для переопределения
        onSwitchStart()

        // 8. Опциональный колбэк
        callback?.invoke()
    }

    private fun continueAfterLoad(p: AbstractWeatherSwitchTask, callback: () -> Unit, event: TaskEvent) {
        p.afterLandscapeReady(callback)
    }

    protected open fun onSwitchStart() {
        // Переопределяется дочерними классами
    }

    protected open fun onDaySwitched() {
        // Переопределяется дочерними классами
    }

    private fun applyLandscapeName(q: LocationModel, p: AbstractWeatherSwitchTask) {
        // Because of this registration, the restart sequence runs only when this action fires, not
        // from start() itself.
        q.registerAction("2640729") {
            restartCycle(p)
        }

        // 1. Применяем название локации
        p.title?.let {
            // The name is resolved through the controller's locale bundle, then saved through the
            // location manager. With a null title this block is skipped, but onDaySwitched still
            // runs.
            val name = p.controller.localeBundle.resolveCityName(it)
            q.info.name = name
            val locationManager = YoModel.locationManager
            locationManager.refresh()
            locationManager.save()
        }

        // 2. Callback после установки локации
        p.onDaySwitched()
    }

    private fun restartCycle(p: AbstractWeatherSwitchTask) {
        p.runSwitchSequence()
    }

    protected fun switchLandscape(
        landscapeId: String,
        seasonId: String,
        swipeTrackName: String?,
        callback: () -> Unit
    ) {
        if (swipeTrackName != null) {
            this.swipeName = swipeTrackName
        }

        landscapeConfig.momentDay.setSeason(seasonId)

        val task = window.openLandscape(landscapeId, reset = true)
        // With no task to wait for, the post-load steps run at once, inside this call.
        if (task == null) {
            afterLandscapeReady(callback)
            return
        }
        // Otherwise they run from the task's finish signal.
        task.onFinishSignal.subscribe { event: TaskEvent ->
            continueAfterLoad(this, callback, event)
        }
    }

    private fun applyCurrentWeatherJson(p: AbstractWeatherSwitchTask, event: TaskEvent) {
        // checkNotNull throws IllegalStateException if the task finished without JSON.
        val dom = checkNotNull((event.task as JsonDiskLoadTask).json)
        // Sample start times are moved to now before the dom gets the JSON; both loaders then mark
        // the state ready and reload.
        val adjusted = DebugWeatherUtil.adjustCurrentDomStartTime(dom, Clock.now())
        p.landscapeContext.weatherLoader.currentDom.setJson(adjusted)
        p.landscapeContext.state().ready = true
        p.landscapeContext.reload()
    }

    private fun applyForecastWeatherJson(p: AbstractWeatherSwitchTask, event: TaskEvent) {
        val dom = checkNotNull((event.task as JsonDiskLoadTask).json)
        // Forecast times shift by forecastOffset, the moment's time zone, instead of by the
        // current time.
        val adjusted = DebugWeatherUtil.adjustForecastDomStartTime(dom, p.forecastOffset)
        p.landscapeContext.weatherLoader.forecastDom.setJson(adjusted)
        p.landscapeContext.state().ready = true
        p.landscapeContext.reload()
    }

    /**
     * Returns the moment's time zone, whose midnight the forecast sample starts at.
     */
    val forecastOffset: Float
        get() = this.landscapeConfig.moment.timeZone

    fun loadWeatherFiles(currentName: String, forecastName: String, callback: () -> Unit) {
        val composite = CompositeTask()
        composite.add(createCurrentTask(currentName))
        composite.add(createForecastTask(forecastName))
        // The composite's finish runs the callback; invokeCallback ignores the event.
        composite.setOnFinishCallbackFun { event: TaskEvent? -> invokeCallback(callback, event as TaskEvent) }
        composite.start()
    }

    fun loadWeatherFiles(currentName: String, forecastName: String, callback: Action) =
        loadWeatherFiles(currentName, forecastName) { callback.run() }

    fun setDaySwitchEnabled(enabled: Boolean) {
        daySwitchEnabled = enabled
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    fun createCurrentTask(name: String): JsonDiskLoadTask {
        // Names map to assets under weather/ with a .js suffix, and when the load finishes the
        // JSON goes into the current dom.
        val task = JsonDiskLoadTask("assets://weather/$name.js")
        task.setOnFinishCallbackFun { event: TaskEvent ->
            applyCurrentWeatherJson(this, event)
        }
        return task
    }

    fun createForecastTask(name: String): JsonDiskLoadTask {
        val task = JsonDiskLoadTask("assets://weather/$name.js")
        task.setOnFinishCallbackFun { event: TaskEvent ->
            applyForecastWeatherJson(this, event)
        }
        return task
    }
}
