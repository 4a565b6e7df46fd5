/*
 * Delays a guide's onLaunch() until a timer ticks while the window is not paused, unless
 * launchOnStart makes doStart() launch it at once. Until launch, onPaused() and onResumed() call
 * updateTimer(). When unpaused with no timer running, updateTimer() creates and starts one; when
 * paused, it stops and drops the running one. Each pointer event before launch resets the timer.
 * doDismiss() removes the touch listener and drops the timer, and log gathers state lines that are
 * put into the exceptions.
 */
package tutorial

import rs.core.event.EventListener
import rs.lib.mp.pixi.PointerEvent
import time.Clock
import debug.DebugFlags
import time.Timer

/**
 * Represents tutorial that considers timeout. For example you can display some message only if user is doing nothing.
 * @param myHost is a controller that owns this tutorial.
 */
abstract class TimedGuide(myHost: GuideController) : Guide(myHost) {
	private var timer2: Timer? = null
	var launchOnStart = false
	/**
	 * Set to Clock.now() by markLaunchedAt() and read through getLaunchTime().
	 */
	private var launchTime: Long = 0
	private var launched = false
	protected abstract fun onLaunch()

	protected var log: String = ""

	private fun createTimer(): Timer {
		return Timer(5000, 1)
	}

	/**
	 * Guide will not be launched from pause.
	 */
	override fun onPaused() {
		log += "doPaused(), myTimer=$timer2\n"
		// After launch the timer is no longer managed, so pausing does not affect a launched
		// guide.
		if (launched) {
			return
		}
		updateTimer()
	}

	override fun onFinished() {
	}

	override fun doDismiss() {
		window.glView.eventDispatcher.remove(viewTouchListener)

		log += "doFinish(), myTimer=myTimer\n"

		val q = timer2
		if (q == null) return

		q.stop()
		q.onTick.remove(timerListener)
		timer2 = null
	}

	override fun doStart() {
		window.glView.eventDispatcher
			.add(viewTouchListener)

		log += "doStart(), paused=$myPaused\n"

		if (launchOnStart) {
			markLaunchedAt(true)
			onLaunch()
		} else {
			updateTimer()
		}

	}

	protected fun getLaunchTime(): Long {
		return launchTime
	}

	fun isLaunched(): Boolean {
		return launched
	}

	private fun markLaunchedAt(v: Boolean) {
		launched = v
		launchTime = Clock.now()
	}

	override fun onResumed() {
		log += "doResumed(), launched=$launched, myTimer=$timer2\n"

		if (launched) {
			return
		}

		updateTimer()
	}

	private fun updateTimer() {
		val q = timer2

		// pause is true when no timer is running. Nothing changes when it equals myPaused, for
		// example when paused with no timer, or when unpaused with one running.
		val pause = !(q != null && q.isRunning)
		if (myPaused == pause) return

		if (pause) {
			// If a timer exists but is not running while unpaused, this throws rather than
			// replacing it.
			q?.let { throw IllegalStateException("myTimer is already created") }

			var timer = createTimer()
			timer.onTick.add(timerListener)
			timer.start()

			this.timer2 = timer
		} else {
			if (q != null) {
				q.onTick.remove(timerListener)
				q.stop()
				this.timer2 = null
			}
		}
	}

	private val timerListener: EventListener<Timer> = object : EventListener<Timer> {
		override fun onEvent(value: Timer) {
			// Ticks that arrive while paused are ignored; a second launch throws with the gathered
			// log.
			if (myPaused) return
			if (isLaunched()) throw IllegalStateException("Already launched, log...\n" + log)

			markLaunchedAt(true)

			onLaunch()
		}
	}

	private val viewTouchListener: EventListener<PointerEvent> = object : EventListener<PointerEvent> {
		override fun onEvent(value: PointerEvent) {
			log += """
            doViewTouch(), myTimer=$timer2, myIsLaunched=${isLaunched()}, paused=${window.isPaused}
            
            """.trimIndent()

			// Touches after launch or while paused are ignored; otherwise the timer is reset,
			// which ties the launch to a stretch without touches.
			if (isLaunched() || myPaused) return

			if (timer2 != null) {
				checkNotNull(timer2).reset()
			} else {
				// A missing timer is reported only in debug builds, with the guide's flags and
				// log.
				if (DebugFlags.isDebug) {
					throw RuntimeException(
						"""
    myTimer is null. this=$this, myIsDisposing=$isDisposing, myIsCancelled=$shown, myIsRunning=$active
    log...$log
    """.trimIndent()
					)
				}
			}
		}
	}
}
