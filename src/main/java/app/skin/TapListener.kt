/*
 * Turns a display object's motion events into tap callbacks. attach subscribes one shared listener
 * to the object's onMotion and stores the handler, and detach unsubscribes it. Each event goes
 * through handleMotion. That method records the press point and marks the gesture as dropped when
 * a move arrives already stopped. It calls the handler on release only if no such move came first.
 */
package app.skin

import geometry.Point2
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PointerEvent

class TapListener {
    /**
     * When true, a release that reaches the handler has preventDefault set back to false; every
     * other event keeps it true.
     */
    var passThrough = true
    private lateinit var target: DisplayObject
    private lateinit var handler: TapHandler
    /**
     * Press position in the target's local coordinates, cleared on release or when a secondary
     * pointer is captured.
     */
    private var lastPoint: Point2? = null
    /**
     * Set by a stopped move and reset by the next press; while true, the release is swallowed and
     * secondary pointers are not captured.
     */
    private var awaitingRelease = false
    private var attached = false

    private val listener: EventListener<Any?> = EventListener { event ->
        handleMotion(event as PointerEvent)
    }

    fun attach(dob: DisplayObject, handler: TapHandler) {
        this.target = dob
        dob.onMotion.add(listener)
        this.handler = handler
        attached = true
    }

    val isAttached: Boolean
        get() = attached

    /**
     * Throws if not currently attached; the attached flag is cleared after removal.
     */
    fun detach() {
        if (!attached) {
            throw RuntimeException("TapListener is not added yet")
        }
        target.onMotion.remove(listener)
        attached = false
    }

    private fun handleMotion(event: PointerEvent) {
        event.preventDefault = true
        // Pointer indices above 0 are captured and drop the pending press, unless a move already
        // marked the gesture as stopped.
        if (event.actionIndex > 0) {
            if (!awaitingRelease) {
                event.isCaptured = true
                lastPoint = null
                return
            }
        }
        // 0: press, 1: release, 2: move
        when (event.action) {
            0 -> {
                lastPoint = Point2(event.localX, event.localY)
                awaitingRelease = false
            }

            1 -> {
                lastPoint = null
                if (!awaitingRelease) {
                    if (passThrough) {
                        event.preventDefault = false
                    }
                    handler.handle(event)
                }
            }

            2 -> {
                if (event.isStopped) {
                    awaitingRelease = true
                }
            }
        }
    }

    fun interface TapHandler {
        fun handle(event: PointerEvent)
    }

    /** A tap handler as some callers write it. */
    interface Callback {
        fun onTap(e: PointerEvent)
    }

    /**
     * Wraps the Callback in a TapHandler, so both forms share one attach path.
     */
    fun attach(dob: DisplayObject, callback: Callback) = attach(dob, TapHandler { callback.onTap(it) })
}
