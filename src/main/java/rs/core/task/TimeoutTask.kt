/*
 * Runs childTask under a time limit, and whichever comes first, the timer or the child's finish,
 * ends this task. doStart subscribes to the child's error, finish and progress signals, starts the
 * child if needed, then starts the timer. When the timer fires, any error is cleared, timedOut is
 * set and completionSignal is dispatched before done. The child's finish maps to errorFinish, or
 * to done when there is no error or ignoreErrors is set. doFinish stops the timer, unsubscribes,
 * and cancels the child only when this task itself was cancelled.
 */
package rs.core.task

import rs.core.event.BooleanSignal
import rs.core.event.Event
import rs.core.event.EventListener
import time.Timer

class TimeoutTask(timeoutMillis: Long, val childTask: RsTask) : RsTask() {


	private val timer: Timer = Timer(timeoutMillis, 1)

	// Dispatched when a timeout occurs.
	var completionSignal = BooleanSignal()
	var timedOut = false
	/** Finish the task w/o running the timer if the child isn't running. */
	var finishImmediately: Boolean = false
	/** If the child task errors when finishing, still dispatch success. */
	var ignoreErrors: Boolean = false

	@JvmName("ignoreErrors")
	fun setIgnoreErrors(value: Boolean) {
		ignoreErrors = value
	}

	private val timerHandler = object : EventListener<Timer> {
		override fun onEvent(event: Timer) {
			// Clearing these makes a timeout end as a plain done, even after a child error was
			// already retranslated onto this task.
			this@TimeoutTask.error = null
			this@TimeoutTask.errorEvent = null
			timedOut = true
			completionSignal.dispatch(null)
			done()
		}
	}

	private val progressHandler = object : EventListener<Event> {

		override fun onEvent(event: Event) {
			progress(childTask.units.toInt(), childTask.totalUnits)
		}
	}

	private val errorHandler = object : EventListener<TaskEvent> {

		override fun onEvent(event: TaskEvent) {
			retranslateOnError(event)
		}
	}

	private val finishHandler = object : EventListener<TaskEvent> {

		override fun onEvent(event: TaskEvent) {
			// A cancelled child does not end this task here; the timer still does.
			if (childTask.isCancelled) {
				return
			}
			val childError = childTask.error
			if (childError != null) {
				if (ignoreErrors) {
					done()
				} else {
					errorFinish(childError)
				}
			} else {
				done()
			}
		}
	}

	init {
		timer.completeSignal.add(timerHandler)
	}

	override fun doFinish(e: TaskEvent) {
		timer.stop()
		timer.completeSignal.remove(timerHandler)
		childTask.onErrorSignal.remove(errorHandler)
		childTask.onFinishSignal.remove(finishHandler)
		childTask.onProgressSignal.remove(progressHandler)

		if (isCancelled && !childTask.isFinished) {
			childTask.cancel()
		}
	}

	override fun doStart() {
		// With finishImmediately set and the child not running, the task finishes at once without
		// subscribing or starting the timer.
		if (finishImmediately && !childTask.isRunning) {
			done()
			return
		}
		childTask.onErrorSignal.add(errorHandler)
		childTask.onFinishSignal.add(finishHandler)
		childTask.onProgressSignal.add(progressHandler)
		if (!childTask.isRunning) {
			childTask.start()
		}
		timer.start()
	}
}
