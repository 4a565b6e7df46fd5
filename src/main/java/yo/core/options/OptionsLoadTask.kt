/*
 * Loads the options file as a composite task holding one lenient JsonLoadTask. A one-shot listener
 * applies the loaded JSON to YoModel.options and then calls the onJsonLoaded hook. doFinish marks
 * the options loaded, schedules validation and allows modification even when loading failed, and
 * it logs the error in that case. doAfterFinish then clears options.loadTask.
 */
package yo.core.options

import kotlinx.serialization.json.JsonObject
import logging.Log
import yo.lib.mp.model.YoModel
import rs.core.event.EventListener
import rs.core.file.RsFile
import rs.core.json.JsonLoadTask
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent

/**
 * Options load composite task
 */
open class OptionsLoadTask : CompositeTask() {

    /**
     * Json load task, used to
     * read options from persistent storage.
     */
    private lateinit var jsonLoadTask: JsonLoadTask

    val loadedJson: JsonObject
        get() {
            // jsonLoadTask is lateinit, so reading this before doInit throws
            // UninitializedPropertyAccessException.
            return jsonLoadTask.getJson()
        }

    protected open fun onJsonLoaded() {
        // empty
    }

    override fun doAfterFinish() {
        options.loadTask = null
    }


    override fun doFinish(e: TaskEvent) {
        // isLoaded is set before scheduleValidation, so onValidate finds the options loaded.
        options.isLoaded = true

        options.scheduleValidation()

        options.allowModification()

        options.markValidatePending()
        if (!isSuccess) {
            Log.putString("error", "" + error)
            Log.error(IllegalStateException("Options read, error"))
        }
    }

    override fun doInit() {
        val path = resolveFileName(options)
        val jsonTask = JsonLoadTask(path)
        jsonTask.setLenient(true)
        jsonTask.jsonSignal().addOnce(OptionsJsonListener())
        this.jsonLoadTask = jsonTask;
        add(jsonTask)
    }

    private val options: Options
        get() {
            return YoModel.options;
        }

    private inner class OptionsJsonListener : EventListener<JsonObject> {
        fun applyLoadedJson(json: JsonObject) {
            YoModel.options.readJson(json)
            onJsonLoaded()
        }


        override fun onEvent(json: JsonObject) {
            applyLoadedJson(json)
        }
    }

    companion object {
        private fun resolveFileName(o: Options): String {
            val path = o.filePath
            // In testMode the fixed name "test_options.js" is used and no file is checked.
            if (Options.testMode) {
                return "test_options.js"
            }
            val defaultFile = RsFile(path)
            var file = defaultFile
            // If options.json is missing, the loader tries options.json.oldFile, and if that is
            // missing too it keeps the default path. For example, with a root of /r where only
            // /r/options.json.oldFile exists, that file is loaded.
            val backup = !file.exists()
            if (backup) {
                file = RsFile(path + ".oldFile")
                if (!file.exists()) {
                    file = defaultFile
                }
                return file.getPath()
            }
            return path
        }
    }
}
