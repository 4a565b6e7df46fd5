/*
 * Base for a tutorial step that follows its host window's state. start() subscribes to the
 * window's pause, resume, mode, native-window and game-controller events, and each of these leads
 * to update(). update() recomputes the paused flag and calls onPaused() or onResumed() only when
 * that flag changes. The timer is started only by restartTimer(); when it ticks, onTimeout() runs,
 * and by default that ends in dismiss(). dismiss() unsubscribes, runs doDismiss(), clears this
 * guide from the host, dispatches finishEvent and calls finish(), and the isDisposing guard in
 * finish() lets finish() and dismiss() call each other without repeating work.
 */
package tutorial

import app.preload.AppWindow
import logging.Log
import rs.core.event.EventListener
import rs.core.event.Signal
import app.screen2.LandscapeHudView
import app.thread.Clock
import time.Timer

/**
 * Guide is a tutorial presentation + presenter.
 *
 * @param myHost is a controller that owns this tutorial.
 */
abstract class Guide(protected val myHost: GuideController) {
	var active = false
	// TooltipHint declares its own setShown(Boolean); the property setter takes another JVM name.
	@set:JvmName("assignShown")
	var shown = false
	/**
	 * Set by onTimeout() before doTimeout() runs, so subclasses and finishEvent listeners can tell
	 * a timeout from other endings.
	 */
	var timedOut = false

	/**
	 * Set once by finish(), after which finish() returns at once; work that subclasses post to
	 * other threads checks it so it can skip running after disposal.
	 */
	protected var isDisposing: Boolean = false
	protected var myPaused: Boolean = false

	/**
	 * Whether myTimer was running when the window got paused
	 */
	private var isTimerRunning: Boolean = false
	var finishEvent = Signal<Guide>()

	private val myTimer: Timer = Timer(1000, 1)

	init {
		myTimer.onTick.add(::onTimeout)
	}

	private val startAction = { _: Any? ->
		isTimerRunning = myTimer.isRunning
		myTimer.stop()
		update()
	}

	private val finishAction = { _: Any? ->
		if (isTimerRunning){
			myTimer.start()
		}
		update()
	}

	protected val window get() = myHost.window

	/**
	 * Posts the update to the scheduler
	 */
	private fun onWindowModeChange(e: Any?) {
		// Mode changes are posted to the main thread because update() checks that it runs there.
		Clock.mainThread.post {
			update()
		}
	}

	/**
	 * Calls update() directly, so game-controller changes must arrive on the main thread.
	 */
	private val modeListener: EventListener<Any?> = object : EventListener<Any?> {
		override fun onEvent(value: Any?) {
			update()
		}
	}

	/**
	 * Re-evaluates the paused state and notifies on change.
	 */
	private fun update() {
		Clock.mainThread.checkThread()
		val pause = shouldBePaused()
		if (myPaused == pause) return

		myPaused = pause

		if (pause) {
			onPaused()
		} else {
			onResumed()
		}
	}

	protected open fun onPaused() {

	}

	protected open fun onResumed() {

	}

	protected open fun onFinished() {

	}

	private fun shouldBePaused(): Boolean {
		// Paused when the window is paused, the game controller is active, at least one native
		// window is open, or the view mode is anything but REGULAR.
		return window.isPaused || window.gameController.isActive() || window.nativeWindowCounter > 0 || window.viewMode != AppWindow.ViewMode.REGULAR
	}

	private val pauseAction = { _: Any? ->
		update()
	}

	private val resumeAction = { _: Any? ->
		update()
	}

	/**
	 * restart timer with the given delay
	 */
	fun restartTimer (initialDelay: Long) {
		myTimer.stop()
		myTimer.delay = initialDelay
		myTimer.start()
	}

	abstract protected fun doStart()

	fun start() {
		active = true
		window.pauseEvent.add(this.startAction)
		window.resumeEvent.add(this.finishAction)
		window.modeChangeEvent.add(::onWindowModeChange)

		window.gameController.onChange.add(modeListener)

		window.windowOpenEvent.add(pauseAction)
		window.windowCloseEvent.add(resumeAction)

		// The first paused state is stored without calling onPaused() or onResumed(), so doStart()
		// has to read myPaused itself.
		myPaused = shouldBePaused()
		doStart()
	}

	fun markDone () {
		shown = true
		dismiss()
	}

	fun stopTimer() {
		myTimer.stop()
	}

	/**
	 * If the guide is still active, markDone() sets shown and calls dismiss(), and the finish() at
	 * the end of dismiss() then returns on isDisposing. If finish() is called from dismiss(),
	 * active is already false, so only the timer cleanup and onFinished() run.
	 */
	fun finish() {
		if (isDisposing) return
		isDisposing = true

		myTimer.stop()
		myTimer.onTick.remove(::onTimeout)

		if (active) {
			markDone()
		}
		onFinished()
	}

	fun dismiss() {
		if (!active) {
			Log.putString("this", toString())
			Log.error(IllegalStateException("Guide was finished, skipped"))
			return
		}
		// Cleared before unsubscribing, so the nested finish() at the end does not call markDone()
		// a second time.
		active = false

		// dismiss() may be called from finish()
		myTimer.stop()

		window.pauseEvent.remove(startAction)
		window.resumeEvent.remove(finishAction)
		window.modeChangeEvent.remove(::onWindowModeChange)

		window.gameController.onChange.remove(modeListener)

		window.windowOpenEvent.remove(pauseAction)
		window.windowCloseEvent.remove(resumeAction)

		doDismiss()
		myHost.clearGuide(this)

		finishEvent.dispatch(this)

		finish()
	}

	protected fun getTaskLoader(): LandscapeHudView {
		// Must run on the GL thread, which is checked before the screen is read.
		window.glThreadController.checkThread()
		return window.glView.screen
	}

	/**
	 * Called when myTimer fires
	 */
	protected open fun doTimeout() {
		dismiss()
	}

	protected open fun doDismiss() {
	}

	fun onTimeout(event: Any?) {
		timedOut = true
		doTimeout()
	}
}
