package yo.lib.mp.model

import rs.core.event.EventSignal
import rs.core.task.TaskEvent
import yo.core.options.Options

/** Dispatches onOptionsSaveFinish each time a save of the options finishes (once started). */
class OptionsSaveWatcher(private val options: Options) {
    val onOptionsSaveFinish = EventSignal()

    private val onSaveStart: (Any?) -> Unit = { value ->
        val task = (value as TaskEvent).task
        task.onFinishSignal.addOnce { onOptionsSaveFinish.dispatch() }
    }

    fun start() {
        options.saveSignal.add(onSaveStart)
    }
}
