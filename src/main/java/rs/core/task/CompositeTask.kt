/*
 * Runs child tasks as one task, either in parallel or one after another, and finishes when every
 * pooled and queued child is done. Tasks enter through add, which records per-task options by uin
 * and either places them in the running pool or in the successive queue; listeners attached in
 * addToPool2 route each child's start, progress, label, error and finish events back here on this
 * task's thread. onChildFinish removes a child and either fails the composite or calls
 * startNextQueued, which promotes the next queued task or calls done once nothing is left.
 * Progress and label are recomputed from the children after each change.
 */
package rs.core.task

import i18n.Localizer
import logging.Log
import text.TextFormat
import rs.core.RsError
import rs.core.event.BooleanSignal
import rs.core.event.Event
import rs.core.p
import rs.core.severe
import app.thread.Clock
import debug.DebugFlags

open class CompositeTask: RsTask() {
	/**
	 * Reset to zero on each doStart and incremented once per child removed from the pool in
	 * onChildFinish.
	 */
	private var finishedTaskCount: Int = 0
	/**
	 * When set, addToPool2 prints each added task.
	 */
	private var isDebugChildTracking = false
	/**
	 * True only while doInit runs, so tasks added there are pooled but not started until the start
	 * queue runs.
	 */
	private var isInitializing = false
	/**
	 * A watcher never starts its children, ignores their errors and cancellations, and restarts
	 * itself when a task is added while it is not running.
	 */
	private var isWatcher = false
	private val onNewTaskSignal = BooleanSignal()
	/**
	 * Snapshot of the pool taken in doStart, drained one task per runStartQueue call.
	 */
	private var startQueue: MutableList<RsTask>? = null
	/**
	 * Children whose units feed updateProgress; a child joins on start or, if already running, at
	 * doStart.
	 */
	private var trackedTasks = mutableListOf<RsTask>()
	private var pool = mutableListOf<RsTask>()
	private var queue = mutableListOf<RsTask>()
	/**
	 * Options per child uin (mode, skipError); written in primAdd before the child is pooled so
	 * the error and finish handlers can look them up, and removed when the child finishes or is
	 * removed.
	 */
	private var taskDataMap = HashMap<Int?, HashMap<String, String>>()
	private val processStartQueue = { runStartQueue() }
	private val onChildStart = fun(e:Event):Unit {
		val task = (e as TaskEvent).task
		trackedTasks.add(task)
		// A start from a task outside the pool is logged, but the task still counts toward
		// progress.
		if (pool.indexOf(task) == -1) {
			Log.error(IllegalStateException("Task started, but it does not belong to myPool"))
		}
	}
	private val onChildProgress = {e:Event->
		if (DebugFlags.isDebug || !threadController.isBusy) {
			threadController.runOn {
				if (isDisposed) {
					Log.error(IllegalStateException("CompositeTask.onChildProgress(), task has been disposed already"))
				} else {
					updateProgress()
				}
			}
		}

	}
	private val onChildLabelChange = {e:Event->
		threadController.runOn {
			updateLabel();
		}
	}
	private val onChildError = fun(e:Event) {
		e as TaskEvent
		val childTask = e.task
		val uin = childTask.uin
		val data = taskDataMap[uin]
		if (data==null) {
			Log.error(IllegalStateException("CompositeTask.onChildError(), data is null, task="+childTask))
		} else if (childTask.error!=null && data.containsKey(KEY_SKIP_ERROR)) {
			return
		}
		// Reserves a response on the child's event; CompositeErrorRunnable releases it once the
		// composite's own error event completes.
		e.pendingAsyncResponseCount++
		threadController.runOn {
			val errorEvent = TaskEvent(TaskEvent.errorEventName)
			errorEvent.target = this@CompositeTask
			error = childTask.error
			this.errorEvent = errorEvent
			errorEvent.completion = CompositeErrorRunnable(errorEvent, childTask, e)
			errorEvent.finishCallback = CompositeErrorCallback(this@CompositeTask, childTask, e)
			onErrorSignal.dispatch(errorEvent)
		}
	}
	private val onChildFinish = { e:Event ->
		val childTask = (e as TaskEvent).task
		threadController.runOn() {
			// Detaches the listeners first, so no further events from this child reach the
			// composite.
			subscribeChild(childTask)
			if (isWatcher) {
				removeChild(childTask)
			}
			if (isDisposed) {
				Log.error(IllegalStateException("CompositeTask.onChildFinish(), task has been disposed already"))
				return@runOn
			}
			val uin = childTask.uin
			val data = taskDataMap[uin]
			taskDataMap.remove(uin)
			val index = pool.indexOf(childTask)
			if (index == -1) {
				// A child not in the pool after the composite finished is expected, for example
				// after doCancel swapped the pool out, so it is ignored silently.
				if (isFinished) {
					return@runOn
				}
				Log.apply {
					putString("task.name", childTask.name)
					putString("name", this@CompositeTask.name)
					putBoolean("cancelled", isCancelled)
					putBoolean("this.disposed", isDisposed)
					error(IllegalStateException("CompositeTask.onChildFinish(), task not found in pool"))
				};

				return@runOn
			}
			pool.removeAt(index)
			finishedTaskCount++
			if (isCancelled) {
				return@runOn
			}
			val error = childTask.error
			if (data == null) {
				Log.apply {
					putString("task.name", this@CompositeTask.name)
					putString("childTask.name", childTask.name)
					putInt("childTask.hashCode", childTask.hashCode())
					putInt("childTask.uin", childTask.uin)
				}
				throw IllegalStateException("data is null")
			}
			// A failure or cancellation of a child fails the whole composite unless that child was
			// added with skipError or this is a watcher.
			if (!data.containsKey(KEY_SKIP_ERROR) && !isWatcher) {
				if (error!=null) {
					errorFinish(error)
					return@runOn
				}
				if (childTask.isCancelled) {
					if (!data.containsKey(KEY_SKIP_ERROR)) {
						errorFinish(RsError("cancelled", Localizer.translate("Error"),  "Child cancelled, child.name="+childTask.name))
					}
					return@runOn
				}
			}
			// Only continues when the child ended normally or its failure is being skipped.
			startNextQueued()
			doChildFinish(childTask)
		}
	}
	private fun startNextQueued(): Unit {
		threadController.checkThread();
		// Acts only when the pool is empty, which makes successive tasks run strictly one at a
		// time.
		if (pool.size==0) {
			// Skip queued tasks that are already finished or cancelled
			var task: RsTask? = null
			while (queue.size != 0) {
				val next = queue.removeAt(0)
				if (!next.isFinished && !next.isCancelled) {
					task = next
					break
				}
				// Stale queue entries are dropped through remove, which also clears their options
				// and listeners.
				remove(next)
			}
			if (task==null) {
				// An empty queue with nothing pooled means every child is done; done is skipped if
				// this task has already finished.
				if (isFinished) {
					return
				}
				done()
				return
			}
			if (pool.indexOf(task) != -1) {
				Log.error(IllegalStateException("CompositeTask, task is added to the pool for the second time"))
			}
			if (isCancelled) {
				Log.error(IllegalStateException("TEMPORARY. CompositeTask cancelled. Do not start next task."))
				return
			}
			// Pooling the task also starts it when the composite is running.
			addToPool2(task)
			return
		}
		return
	}
	private fun runStartQueue(): Unit {
		val queue = this.startQueue?:return
		if (queue.size == 0) {
			return
		}
		val task = queue.removeAt(0)
		// Tasks already running or finished when they reach the front of the queue are skipped,
		// and a watcher starts none.
		if (!isWatcher && !task.isRunning && !task.isFinished) {
			startChild(task)
		}
		if (isFinished) {
			return
		}
			// Once the snapshot is drained, successive tasks queued behind it get their turn.
			if (queue.size == 0) {
				startNextQueued()
				return
			}
			if (isFinished) {
				return
			}
			threadController.let { dispatcher ->
				if (pool.size != 0 && this.pool.get(0) is ImmediateTask) {
					processStartQueue();
				} else {
					dispatcher.post(processStartQueue);
				}
			}
	}
	protected open fun doInit(): Unit {
	}
	/**
	 * The start event is sent only when the task is actually running after start, since it may
	 * have finished at once.
	 */
	private fun startChild(task: RsTask) {
		task.start()
		if (!task.isRunning) return;
		val e = TaskStartedEvent(task);
		onNewTaskSignal.dispatch(e);
	}
	override public fun doStart(): Unit {
		if (isDisposed) {
			Log.apply {
				putString("this", this@CompositeTask.toString())
				putString("name", name)
				error(IllegalStateException("CompositeTask.doStart(), Task is already disposed"));
			}
		}
		// Marks the init phase so tasks added by doInit are pooled without being started.
		isInitializing = true;
		doInit()
		isInitializing = false
		if (isFinished) {
			return
		}
		this.finishedTaskCount = 0;
		for (task in children) {
			if (task.isRunning) {
				this.trackedTasks.add(task);
			}
		}
		this.updateProgress();
		this.updateLabel();
		if (isFinished) {
			return;
		}
		// A composite with no children finishes at once.
		if (pool.size == 0 && queue.size == 0) {
			done();
			return;
		}
		// Copies the pool so children that finish and leave the pool during startup do not disturb
		// iteration.
		startQueue = ArrayList(pool)
		processStartQueue()
	}
	private fun updateLabel() {
		// The label follows the first pooled child that has one; if none has a label, the previous
		// label is kept.
		if (pool.size == 0) {
			label = null;
			return;
		}
		for (task in pool) {
			val label = task.label;
			if (label != null) {
				this.label = label;
				return;
			}
		}
	}
	private fun updateProgress() {
		// Sums over tracked children, skipping any whose units are NaN or whose total is zero.
		// Example: children at 2.5/10, NaN/4 and 3/5 give units toInt(0+2.5)=2, then toInt(2+3)=5,
		// and total 15.
		var units = 0;
		var totalUnits = 0;
		for (task in trackedTasks) {
			val units1 = task.units;
			val totalUnits1 = task.totalUnits;
			if (units1.isNaN() || totalUnits1 == 0) {
				continue;
			}
			units = (units + units1).toInt();
			totalUnits += totalUnits1;
		}
		// Calls the base implementation directly, bypassing this class's progress override.
		super.progress(units, totalUnits);
	}
	private fun primAdd(task: RsTask?, data: HashMap<String, String>): Unit {
		if (task == null) {
			Log.error(IllegalStateException("CompositeTask.add(), task missing, task"))
			return
		}
		// Finished tasks are silently ignored and never become children.
		if (task.isFinished) {
			return
		}
		val mode = data["mode"];
		// Only "successive" and "parallel" are accepted; any other mode, null included, throws.
		if (mode != "successive" && mode != "parallel") {
			Log.putString("mode", mode)
			throw IllegalArgumentException("CompositeTask.add(), unexpected mode")
		}
		taskDataMap.put(task.uin, data);
		addChild(task)
		// Running tasks always go to the pool, whatever their mode; a successive task waits in the
		// queue unless the pool is empty.
		if (task.isRunning || "parallel" == mode) {
			if (pool.indexOf(task) != -1) {
				Log.apply {
					putString("", task.toString())
					putString("this", this@CompositeTask.toString())
					error(IllegalStateException("CompositeTask.add(), task is added to the pool for the second time"));
				}
			}
			addToPool2(task);
		} else if (mode == "successive") {
			if (pool.size == 0) {
				addToPool2(task);
			} else {
				queue.add(task);
			}
		}
		updateProgress();
		updateLabel();
		// A watcher that had finished is reset and started again, so adding work revives it.
		if (isWatcher && !isRunning) {
			if (isFinished) {
				isFinished = false;
			}
			start()
		}
		// Acts only if the pool ended up empty.
		startNextQueued()

	}
	private fun addToPool2(task: RsTask): Unit {
		threadController.checkThread()
		if (isDebugChildTracking) {
			p("addToPool(), task=" + task + ", this=" + this)
		}
		if (task.isFinished) {
			Log.error(IllegalStateException("task is finished: " + task + ", skipped"))
			return
		}
		pool.add(task)
		task.onStartSignal.add(this.onChildStart)
		task.onProgressSignal.add(onChildProgress)
		task.onLabelChangeSignal.add(onChildLabelChange)
		task.onErrorSignal.add(onChildError)
		task.onFinishSignal.add(onChildFinish)
		// Children start only when the composite is running, is not a watcher and is outside
		// doInit; otherwise doStart's start queue starts them later.
		if (isRunning && !isWatcher) {
			if (!task.isRunning) {
				if (!isInitializing) {
					startChild(task)
				}
			}
		}
		updateProgress()
	}
	public fun remove(task: RsTask): Unit {
		if (isDisposed) {
			// Calling remove after dispose throws.
			throw IllegalStateException("the task is disposed, task=" + this)
		}
		this.removeChild(task)
		taskDataMap.remove(task.uin)
		// Listeners are detached only if the task was pooled; queued tasks never had any attached.
		if (pool.remove(task)) {
			subscribeChild(task);
		}
		queue.remove(task)
		if (pool.contains(task)) {
			Log.error(IllegalStateException("Pool contains task, this=" + this + ", task=" + task))
		}
		if (this.queue.contains(task)) {
			Log.error(IllegalStateException("Queue contains task, this=" + this + ", task=" + task));
		}
	}
	override fun doNeed(): Boolean {
		// The composite stays needed while any child is pooled or queued.
		return isNeed() || pool.size != 0 || queue.size != 0
	}
	@JvmOverloads
	fun add(task: RsTask, skipError:Boolean = false) {
		add(task, skipError, "parallel")
	}
	fun add(task: RsTask, skipError:Boolean, mode:String?) {
		val data = HashMap<String, String>()
		if (skipError) {
			data.put(KEY_SKIP_ERROR, KEY_SKIP_ERROR)
		}
		var mode2 = mode;
		// The debug switch forces every add to be successive; a null mode also means successive.
		if (DEBUG_ALL_SUCCESSIVE) {
			mode2 = "successive";
		}
		data[KEY_MODE] = mode2?:"successive";
		add(task, data);
	}
	@JvmOverloads
	fun addOrNot(task: RsTask?, skipError:Boolean = false) {
		addOrNot(task, skipError, "parallel");
	}
	fun addOrNot (task: RsTask?, skipError:Boolean, mode: String?) {
		if (task!=null) {
			add(task, skipError, mode)
		}
	}
	fun add(task: RsTask, params: HashMap<String, String>): Unit {
		// Work is done on this task's thread; adds arriving after dispose are dropped.
		threadController.runOn {
			if (isDisposed) {
				return@runOn;
			}
			if (task.threadController.isOnThread) {
				primAdd(task, params);
			} else {
				// A child bound to another thread is wrapped so it is run through that thread;
				// under a watcher the wrapper is started immediately and does not start on its
				// own.
				val w = ThreadSwitchTask(task, "CompositeTask.threadSwitch for " + task.name);
				if (isWatcher) {
					w.autoStart = false;
					w.start();
				}
				primAdd(w, params);
			}
		};
	}
	protected fun startNewCoroutineTask(block: () -> Unit) {
		val scope = Clock.getScope()
		val task = CoroutineBlockTask(block, scope)
		// Added in parallel mode; the start below covers the case where add has not started the
		// task yet.
		add(task)
		if (!task.isRunning) {
			task.start()
		}
	}
	override fun doAfterFinish(): Unit {
		// Cuts every child's back-link before clearing the lists.
		for (task in children) {
			task.parent = null
		}
		children.clear()
		trackedTasks.clear()
	}
	override public fun doCancel(): Unit {
		if (pool.size != 0) {
			// Swaps in a fresh pool before cancelling, so handlers that touch the pool while
			// children cancel do not change the list being iterated, and detaches listeners first
			// so the cancelled children's finish events are never handled here.
			var poolCopy:MutableList<RsTask> = pool;
			pool = mutableListOf<RsTask>();
			for (task in poolCopy) {
				subscribeChild(task)
				if (task.isCancellable()) {
					task.cancel()
				}
			}
		}
		// Queued tasks were never started, so they are dropped without being cancelled.
		queue = mutableListOf<RsTask>()
	}
	// Detaches this composite's listeners from the child task
	private fun subscribeChild(task:RsTask):Unit {
		task.onStartSignal.remove(onChildStart)
		task.onProgressSignal.remove(onChildProgress)
		task.onLabelChangeSignal.remove(onChildLabelChange)
		task.onErrorSignal.remove(onChildError)
		task.onFinishSignal.remove(onChildFinish)
	}
	override protected fun doDispose(): Unit {
		pool.clear()
		queue.clear()
		taskDataMap.clear();
		super.doDispose()
	}
	override protected fun doFinish(e: TaskEvent): Unit {
		threadController.checkThread()
		if (pool.size != 0) {
			// Finishing with an error or a cancellation stops the remaining children; finishing
			// successfully while children remain is logged and leaves them pooled.
			if (error == null && !isCancelled) {
				Log.error(IllegalStateException("CompositeTask.doFinish(), successful finishing with running tasks"))
			} else {
				var poolCopy:MutableList<RsTask> = pool;
				pool = mutableListOf<RsTask>()
				for (task in poolCopy) {
					subscribeChild(task)
					if (task.isCancellable()) {
						task.cancel()
					}
				}
			}
			if (pool.size != 0) {
				Log.error(IllegalStateException("CompositeTask.myPool.size() is not empty"))
			}
			queue = mutableListOf<RsTask>()
		}
		updateProgress()
		return
	}
	/**
	 * Hook called after each child ends normally or with a skipped error, after the next queued
	 * task has been considered.
	 */
	open fun doChildFinish(childTask:RsTask):Unit {
	}
	/** Sets onFinishCallback. */
	@JvmName("assignOnFinishCallbackFun")
	fun setOnFinishCallbackFun(callback: (TaskEvent) -> Unit) {
		onFinishCallback = callback
	}

	fun setWatcher(isWatcher:Boolean):Unit {
		this.isWatcher = isWatcher
	}
	fun isWatcher(): Boolean {
		return isWatcher
	}
	override fun progress(units: Int, totalUnits: Int) {
		super.progress(units, totalUnits)
		// Progress is derived from the children, so an outside call logs a severe message after
		// applying the values.
		severe("CompositeTask.progress() is not expected to be called")
	}
	override public fun toString(): String {
		var string = "CompositeTask, name=" + name
		if (pool.size == 0) {
			string += ", no children"
		} else {
			for (task in pool) {
				string += TextFormat.format("\nchild=" + task)
			}
		}
		return string;
	}
	companion object {
		/**
		 * Must match the "mode" key read in primAdd.
		 */
		const val KEY_MODE:String = "mode";
		const val KEY_SKIP_ERROR:String = "skipError";
		@JvmField
		var DEBUG_ALL_SUCCESSIVE = false;
	}
}
