package rs.core.task

import logging.Log
import rs.core.event.Event
import action.Action

open class TaskEvent(type: String) : Event(type) {

	interface TaskCallback {
		fun onResult(success: Boolean, cancelled: Boolean)
	}

	var units: Int = 0
	var totalUnits: Int = 0

	/**
	 * If a direct handler starts async work that finishes later, it must increment
	 * this before returning, and decrement it when the async call completes.
	 * It should only be done on the thread of the event.
	 */
	var pendingAsyncResponseCount: Int = 0

	var completion: Action? = null

	var finishCallback: TaskCallback? = null

	var isFlagged: Boolean = false
		private set

	/**
	 * Marks the event as flagged; ThreadSwitchTask carries the flag back to the child's event.
	 */
	fun flag() {
		isFlagged = true
	}

	/**
	 * Completion runs here only when no async handler is still pending; otherwise
	 * onAsyncResponseDone runs it once the count returns to zero.
	 */
	override fun doDispatchComplete() {
		if (completion != null && pendingAsyncResponseCount == 0) {
			completion!!.run()
		}
	}

	/**
	 * Call once per earlier increment, on the event's thread. A count below zero is logged but not
	 * corrected, so completion will not run again.
	 */
	fun onAsyncResponseDone() {
		pendingAsyncResponseCount--

		if (pendingAsyncResponseCount < 0) {
			Log.error(IllegalStateException("this.pendingAsyncResponseCount=$pendingAsyncResponseCount"))
		}

		// Completion is deferred only after dispatch has finished; before that, doDispatchComplete
		// runs it instead.
		if (myIsDispatched && pendingAsyncResponseCount == 0 && completion != null) {
			completion!!.run()
		}
	}

	/**
	 * An explicitly set target takes precedence over the one recorded by the base Event.
	 */
	override var target: Any? = null
		get() = if (field != null) {
			field
		} else {
			super.target
		}

	/**
	 * Throws ClassCastException if the target is not an RsTask.
	 */
	open val task: RsTask
		get() = target as RsTask

	companion object {

		private val START_EVENT = "start"
		private val PROGRESS_EVENT = "progress"
		private val ERROR_EVENT = "error"
		private val RETRY_EVENT = "retry"
		private val FINISH_EVENT = "finish"
		private val LABEL_CHANGE_EVENT = "labelChange"

		val startEventName: String
			get() = START_EVENT

		val progressEventName: String
			get() = PROGRESS_EVENT

		val errorEventName: String
			get() = ERROR_EVENT

		val retryEventName: String
			get() = RETRY_EVENT

		val finishEventName: String
			get() = FINISH_EVENT

		val labelChangeEventName: String
			get() = LABEL_CHANGE_EVENT
	}

}
