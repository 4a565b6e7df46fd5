/*
 * Owns the options file and coordinates loading, change validation and saving for the OptionsGroup
 * tree under rootOptions. OptionsLoadTask reads the file, sets isLoaded and allows modification.
 * After that, a change in any group calls validateChanges, which invalidates a SitTask. Its
 * onValidate dispatches onChange, saves, then dispatches loadedSignal. Saves run one at a time: a
 * save asked for during a running save is remembered and run once that save ends, from a fresh
 * JSON snapshot.
 */
package yo.core.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.BooleanSignal
import rs.core.event.EventListener
import rs.core.event.EventSignal
import rs.core.file.AuthState
import rs.core.json.JsonTask
import rs.core.log
import rs.core.task.TaskEvent
import rs.core.thread.SitTask
import app.thread.Clock

open class Options {
    @JvmField
    var loadedSignal = BooleanSignal(false)
    @JvmField
    var saveSignal = BooleanSignal(false)

    /**
     * Set by OptionsLoadTask. onValidate throws while it is false.
     */
    var isLoaded: Boolean = false

    private var currentSave: SaveTask? = null
    private var saveRequested = false
    private var modificationAllowed = false
    private var validatePending = false

    val onChange: EventSignal = EventSignal()
    val filePath: String = AuthState.getRootPath() + "/options.json"
    @JvmField
    var loadTask: OptionsLoadTask? = OptionsLoadTask()
    private val validator = SitTask(::onValidate, "Options.validate")
    private val saveFinishListener = object : EventListener<TaskEvent> {
        // Runs when a save ends. It detaches itself, and if save() was called in the meantime it
        // starts exactly one more save from the current options. Three calls during one save still
        // give a single follow-up write.
        override fun onEvent(value: TaskEvent) {
            currentSave?.onFinishSignal?.remove(this)
            currentSave = null
            val runAgain = saveRequested
            if (!runAgain) return
            saveRequested = false
            val json = buildJsonObject()
            val task = SaveTask(json)
            task.onFinishSignal.add(this)
            task.start()
            currentSave = task
            log("Options, save finish")
        }
    }

    /**
     * Json save operation task
     */
    private inner class SaveTask(json: JsonObject) : JsonTask(filePath, json) {
        /**
         * Announces the start of every save on saveSignal, with this task as the event target.
         */
        override fun doStart() {
            super.doStart()
            val e = TaskEvent(TaskEvent.startEventName)
            e.target = this
            saveSignal.dispatch(e);
        }
    }

    init {
        log("Options, path=$filePath")
    }

    fun scheduleValidation(): Options {
        validator.validate()
        return this
    }

    fun markValidatePending() {
        validatePending = true
    }

    fun allowModification() {
        modificationAllowed = true
    }

    fun readJson(json: JsonObject?) {
        rootOptions.readJson(json)
    }

    fun validateChanges() {
        // Throws until OptionsLoadTask calls allowModification, and checkThread keeps all changes
        // on the main thread.
        if (!modificationAllowed) {
            throw IllegalStateException("Options modification is not allowed yet")
        }
        Clock.mainThread.checkThread()
        validator.invalidate()
    }

    /** The options as they are saved (buildJsonObject). */
    fun toJson(): JsonObject = buildJsonObject()

    fun buildJsonObject(): JsonObject {
        val map: MutableMap<String, JsonElement> = HashMap()
        rootOptions.writeJson(map)
        return JsonObject(map)
    }

    /**
     * Starts saving the options, or requests one more save
     * if a save is already running.
     * Ignores modifications flag.
     */
    fun save() {
        log("Options.save()")
        Clock.mainThread.checkThread()
        if (currentSave != null) {
            log("Options.save(), Attempt to save while saving")
            saveRequested = true
            return
        }
        val json = buildJsonObject()
        val task = SaveTask(json)
        // currentSave is set before start, so a save() reached while this one runs is queued
        // rather than started in parallel.
        currentSave = task
        task.onFinishSignal.add(saveFinishListener)
        task.start()
    }

    private fun onValidate() {
        Clock.mainThread.checkThread()
        if (!isLoaded) {
            throw IllegalStateException("Options are not loaded yet")
        }
        onChange.dispatch()
        save()
        loadedSignal.dispatch(null)
    }

    companion object {

        val rootOptions: OptionsGroup = RootOptions
        @JvmField
        var testMode = false

        /** Keeps a number under key in the program's preferences. */
        fun setInt(key: String, value: Int) {
            platform.Platform.prefs.edit().putInt(key, value).apply()
        }

        fun setLong(key: String, value: Long) {
            platform.Platform.prefs.edit().putLong(key, value).apply()
        }

        init {
            // Children are read and written in this order: weather first, then unit system.
            rootOptions.addChild(WeatherOptions)
            rootOptions.addChild(UnitSystemOptions)
        }
    }
}
