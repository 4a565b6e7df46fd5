/*
 * Runs work on a target ThreadController while this task's own lifecycle stays on its
 * threadController. The work is a given RsTask, a task built by a TaskBuilder, or an Action.
 * doStart hops to the target thread to attach: it builds or takes the target, subscribes to its
 * start, progress, error and finish signals, and starts it. Each listener hops back to this task's
 * thread and mirrors what happened there. Errors are re-dispatched as a new error event on this
 * task, and the child's event is held open until that event completes. doFinish posts the
 * unsubscribing back to the target thread.
 */
package rs.core.task

import logging.Log
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.thread.ThreadController
import text.TextFormat
import action.Action

/**
 * Starts a task, target, on a specific thread.
 */
class ThreadSwitchTask : RsTask {

	var autoStart: Boolean = true

	/**
	 * Set by the RsTask constructors, or by attachTarget from taskBuilder; it stays null in the
	 * Action form.
	 */
	private var target: RsTask? = null

	val targetTask: RsTask?
		get() = target

	private var targetThreadController: ThreadController? = null

	/**
	 * Each constructor fills exactly one of taskBuilder, runnable or target, and attachTarget
	 * checks them in the order runnable, taskBuilder, target.
	 */
	private var taskBuilder: TaskBuilder? = null
	private var runnable: Action? = null

	private val startHandler = { event: TaskEvent -> handleStart(event) }

	/**
	 * Runs on the target thread; it copies units and totalUnits onto this task's thread, where
	 * they are dropped unless this task is still running.
	 */
	private val progressListener = object : EventListener<Event> {
		override fun onEvent(event: Event) {
			val taskEvent = event as TaskEvent
			if (threadController.isDisposed) {
				return
			}
			threadController.runOn { progressIfRunning(taskEvent) }
		}

		fun progressIfRunning(event: TaskEvent) {
			if (!isRunning) {
				return
			}
			progress(event.units, event.totalUnits)
		}
	}

	private val errorHandler = { event: TaskEvent -> handleChildError(event) }

	private val finishHandler = { event: TaskEvent -> handleFinish(event) }

	constructor(targetThreadController: ThreadController, targetTaskBuilder: TaskBuilder) {
		this.targetThreadController = targetThreadController
		this.taskBuilder = targetTaskBuilder
	}

	/** Builds the task on the target thread with [build] (a TaskBuilder as a lambda). */
	constructor(targetThreadController: ThreadController, build: () -> RsTask) : this(targetThreadController, TaskBuilder(build))

	constructor(targetThreadController: ThreadController, runnable: Action) {
		this.targetThreadController = targetThreadController
		this.runnable = runnable
	}

	constructor(target: RsTask, name: String) : this(target) {
		this.name = name
	}

	/**
	 * Throws at once when the target has no thread controller, since every later step runs on that
	 * controller.
	 */
	constructor(target: RsTask) {
		this.target = target
		this.targetThreadController = target.threadController
		if (this.targetThreadController == null) {
			throw IllegalStateException("targetThreadController is null")
		}
	}

	/**
	 * With the Action form, or a builder whose target is not built yet, there is nothing to cancel
	 * here; attachTarget then returns early because this task is already cancelled.
	 */
	override fun doCancel() {
		val t = target ?: return
		checkNotNull(targetThreadController).runOn { cancelTarget(t) }
	}

	/**
	 * Unsubscribes on the target thread, the same thread where attachTarget subscribed.
	 */
	override fun doFinish(e: TaskEvent) {
		checkNotNull(targetThreadController).post { detachTarget(this) }
	}

	override fun doStart() {
		if (isFinished) {
			throw IllegalStateException("Already finished")
		}
		if (targetThreadController == null) {
			Log.putBoolean("running", isRunning)
			Log.putBoolean("finished", isFinished)
			Log.putString("name", name)
			throw IllegalStateException("targetThreadController is null")
		}
		// Attaching and starting always happen on the target thread, never on this task's thread.
		targetThreadController!!.runOn { attachTarget(this) }
	}

	override fun toString(): String {
		return "ThreadSwitchTask, name=${name}" + TextFormat.format("\n\ttarget=$target")
	}

	//
	// Listeners called by the target; they switch to this task's thread
	//

	private fun handleStart(event: TaskEvent) {
		if (threadController.isDisposed) {
			return
		}
		// If the target is started independently, this task starts too, but never after it has
		// finished.
		threadController.runOn { startIfNotFinished(this) }
	}

	private fun startIfNotFinished(task: ThreadSwitchTask) {
		if (task.isFinished) {
			return
		}
		if (!task.isRunning) {
			task.start()
		}
	}

	private fun handleFinish(event: TaskEvent) {
		if (threadController.isDisposed) {
			return
		}
		threadController.runOn { completeIfDone(this) }
	}

	/**
	 * Resolves in priority order: a cancelled target cancels this task, then a target error ends
	 * this task with that error, and otherwise it is done. A target that both errored and was
	 * cancelled therefore cancels this task.
	 */
	private fun completeIfDone(task: ThreadSwitchTask) {
		if (!task.isRunning) {
			return
		}

		// The target must exist here, because this handler is only subscribed after attachTarget
		// has set it.
		val currentTarget = checkNotNull(task.target)
		if (currentTarget.isCancelled) {
			task.cancel()
			return
		}

		val finishError = currentTarget.error
		if (finishError != null) {
			task.errorFinish(finishError)
			return
		}

		task.done()
	}

	/**
	 * An error took this task off of the childThread.  `pendingAsyncResponseCount` was incremented
	 * so we could notify when its complete.  Decrement it on the childThread.
	 */
	class ChildFinishRunnable(
			private val errorEvent: TaskEvent, private val childTask: RsTask,
			private val parentEvent: TaskEvent
	) : Action {

		/**
		 * Reads the flag on this task's thread, then on the child's thread copies it to the
		 * child's event and decrements pendingAsyncResponseCount. When the count reaches zero, the
		 * child's completion runs.
		 */
		override fun run() {
			val isFlagged = errorEvent.isFlagged
			childTask.threadController.runOn { onChildDone(isFlagged, parentEvent) }
		}

		private fun onChildDone(flag: Boolean, event: TaskEvent) {
			if (flag) {
				event.flag()
			}
			event.onAsyncResponseDone()
		}
	}

	/**
	 * Forwards the retranslated event's finish callback to the child's event on the child's thread.
	 */
	class CallbackForwarder(
			private val task: ThreadSwitchTask,
			private val childTask: RsTask, private val parentEvent: TaskEvent
	) : TaskEvent.TaskCallback {

		/**
		 * A successful result clears this task's error, since the retranslated error was handled.
		 */
		override fun onResult(success: Boolean, cancelled: Boolean) {
			if (success) {
				task.error = null
			}
			childTask.threadController.runOn { notifyCallback(parentEvent, success, cancelled) }
		}

		private fun notifyCallback(event: TaskEvent, success: Boolean, cancelled: Boolean) {
			// Throws if the child's event had no finishCallback set.
			checkNotNull(event.finishCallback).onResult(success, cancelled)
		}
	}

	/**
	 * A child task has fired an error.  Hold its event open and retranslate the error on this task's thread.
	 */
	private fun handleChildError(event: TaskEvent) {
		if (threadController.isDisposed) {
			return
		}

		// Keep the child's event pending until the retranslated event completes
		event.pendingAsyncResponseCount++

		threadController.runOn { dispatchError(event) }
	}

	/**
	 * Builds a new error event targeted at this task and copies the target's error onto this task.
	 * Its completion and finishCallback then relay back to the child's event. For example, the
	 * count goes from 0 to 1 in handleChildError and back to 0 when the completion runs, which
	 * releases the child's event.
	 */
	private fun dispatchError(event: TaskEvent) {
		val retranslatedEvent = TaskEvent(TaskEvent.errorEventName)
		retranslatedEvent.target = this
		val eventTarget = checkNotNull(target)
		this.error = eventTarget.error
		this.errorEvent = retranslatedEvent
		retranslatedEvent.completion = ChildFinishRunnable(retranslatedEvent, eventTarget, event)
		retranslatedEvent.finishCallback = CallbackForwarder(this, eventTarget, event)
		onErrorSignal.dispatch(retranslatedEvent)
	}

	private fun attachTarget(task: ThreadSwitchTask) {

		// A disposed own thread can no longer receive results, so the task is cancelled instead of
		// attached.
		if (task.threadController.isDisposed) {
			task.cancel()
			return
		}

		// Nothing to do if cancelled before the target was attached
		if (task.isCancelled) {
			return
		}

		// The Action runs synchronously on the target thread. Completion is then posted to this
		// task's thread, and only finishes the task if it is still running.
		val r = task.runnable
		if (r != null) {
			r.run()
			task.threadController.post { finishIfRunning(task) }
			return
		}

		// A builder builds only once; attaching again with a target already set throws.
		if (task.taskBuilder != null) {
			if (task.target != null) {
				throw IllegalStateException("target is not null")
			}
			val t = task.taskBuilder!!.build()
			task.target = t
		}

		val t = task.target

		if (t == null) {
			throw NullPointerException("target is null")
		}

		// An already finished target will fire no more signals, so its result is mirrored directly
		// without subscribing.
		if (t.isFinished) {
			task.threadController.post { finishWithTarget(task, t) }
			return
		}

		// Subscribes before starting, so the start and any early progress, error or finish signals
		// are seen.
		t.onStartSignal.add(startHandler)
		t.onProgressSignal.add(progressListener)
		t.onErrorSignal.add(errorHandler)
		t.onFinishSignal.add(finishHandler)

		if (!t.isRunning) {
			t.start()
		}
	}

	// Finishes after the runnable has run, if still running.
	private fun finishIfRunning(task: RsTask) {
		if (!task.isRunning) {
			return
		}
		task.done()
	}

	/**
	 * Uses the same precedence as completeIfDone: cancelled first, then error, then done.
	 */
	private fun finishWithTarget(task: ThreadSwitchTask, target: RsTask) {
		if (!task.isRunning) {
			return
		}
		if (target.isCancelled) {
			task.cancel()
			return
		}
		val error = target.error
		if (error != null) {
			task.errorFinish(error)
		} else {
			task.done()
		}
	}

	// Call on targetThreadController
	private fun detachTarget(threadSwitchTask: ThreadSwitchTask) {
		val t = threadSwitchTask.target
		if (t != null) {
			t.onStartSignal.remove(startHandler)
			t.onProgressSignal.remove(progressListener)
			t.onErrorSignal.remove(errorHandler)
			t.onFinishSignal.remove(finishHandler)
		}
	}

	// Call on targetThreadController
	private fun cancelTarget(t: RsTask) {
		// A target that has already stopped running is left as it is.
		if (!t.isRunning) {
			return
		}
		t.cancel()
	}

}
