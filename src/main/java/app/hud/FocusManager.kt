/*
 * Moves a focus highlight between registered controls with the d-pad and hides it after a period
 * without input. Controls enter the candidate list through setControlFocusable. handleKeyEvent
 * sends d-pad presses to moveFocusByArrowKey, which either picks a first focus or chooses the
 * nearest visible candidate in the pressed direction by screen rectangles. A Timer drives
 * auto-hide, and key events, focus changes and showing the focus restart it. Once
 * isAutoHideFocusEnabled has attached the tick handler, a firing timer clears isFocusVisible while
 * the window has focus.
 */
package app.hud

import time.units.DelegateFactory
import geometry.Rect2
import rs.core.event.EventSignal
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.KeyEvent2
import time.Timer
import math.MathUtils
import kotlin.math.abs

open class FocusManager(private val host: ControlManager) {

    var focusedControl: Control? = null
        private set

    /**
     * This is the preferred control for the first d-pad press when nothing is focused, and it is
     * used only while it is world-visible.
     */
    private var lastFocusTarget: Control? = null

    val focusChanged = EventSignal()

    val invalidated = EventSignal()

    val focusHidden = EventSignal()

    /** Dispatched with [focusHidden] when [isFocusVisible] changes, for listeners that take no value. */
    val focusVisibleChanged = rs.core.event.NoArgSignal().also { signal -> focusHidden.add { _: Any? -> signal.dispatch() } }

    /**
     * Setting true restarts the auto-hide timer, and focusHidden is dispatched whether the value
     * became true or false.
     */
    var isFocusVisible: Boolean by DelegateFactory.observable(false) {
        val value = it
        if (value) autoHideTimer.reset()
        focusHidden.dispatch()
    }

    var autoHideFocusTimeout: Long by DelegateFactory.observable(30000L) {
        autoHideTimer.delay = it
    }

    /**
     * Comparing against the listener's presence keeps the handler attached at most once and avoids
     * removing it when it is absent.
     */
    var isAutoHideFocusEnabled: Boolean by DelegateFactory.observable(false) {
        val enabled = it
        if (enabled == autoHideTimer.onTick.has(::autoHideFocusTick)) return@observable
        if (enabled) {
            autoHideTimer.onTick.add(::autoHideFocusTick)
        } else {
            autoHideTimer.onTick.remove(::autoHideFocusTick)
        }
    }

    private val autoHideTimer = Timer(autoHideFocusTimeout, 1)

    private val focusCandidates = ArrayList<Control>()

    var windowHasFocus: Boolean by DelegateFactory.observable(true) {
        val value = it
        if (value) autoHideTimer.reset()
    }

    fun setLastFocusTarget(target: Control?) {
        lastFocusTarget = target;
    }

    // Hides the focus highlight when the timer fires while the window has focus.
    private fun autoHideFocusTick(timer: Timer) {
        if (windowHasFocus) {
            isFocusVisible = false
        }
    }

    /**
     * With no focused control, the first press only chooses one: lastFocusTarget when it is
     * world-visible, otherwise the first world-visible candidate in registration order. If none is
     * visible, focus stays null and nothing else happens.
     */
    private fun moveFocusByArrowKey(e: KeyEvent2) {
        val colDelta: Int
        val rowDelta: Int

        val keyCode = e.keyCode

        if (focusCandidates.isEmpty()) return

        val oldFocus = focusedControl
        if (oldFocus == null) {
            var newFocus: Control? = null
            if (lastFocusTarget != null && lastFocusTarget?.isWorldVisible == true) {
                newFocus = lastFocusTarget
            } else {
                for (candidate in focusCandidates) {
                    if (candidate.isWorldVisible) {
                        newFocus = candidate
                        break
                    }
                }
            }
            setFocusedControl(newFocus)
            if (newFocus != null) {
                newFocus.setHighlighted(true)
                return
            }
        } else {
            when (keyCode) {
                // down
                20 -> {
                    colDelta = 0;rowDelta = 1
                }

                // left
                21 -> {
                    colDelta = -1;rowDelta = 0
                }

                // right
                22 -> {
                    colDelta = 1;rowDelta = 0
                }

                // up
                19 -> {
                    colDelta = 0;rowDelta = -1
                }

                else -> {
                    // A non-arrow key leaves both deltas at 0, so no direction branch sets a
                    // distance. Every candidate then keeps the starting value, the strict
                    // comparison never passes and nothing is highlighted.
                    colDelta = 0;rowDelta = 0
                }
            }
            val oldFocusRect = Rect2()
            oldFocusRect.setTo(0f, 0f, oldFocus.width, oldFocus.height)
            oldFocus.rectLocalToGlobal(oldFocusRect, oldFocusRect)
            val newFocusRect = Rect2()
            // Candidates inside the focused control are excluded so focus cannot move into its own
            // children.
            val newFocusCandidates = ArrayList<Control>()
            for (candidate in focusCandidates) {
                if (!DisplayUtil.isDescendantOf(candidate, oldFocus)) {
                    newFocusCandidates.add(candidate)
                }
            }

            var minDistance = 9223372036854775807L.toFloat()
            var closestControl: Control? = null
            for (newFocusControl in newFocusCandidates) {
                if (!newFocusControl.isWorldVisible) continue
                if (DisplayUtil.isDescendantOf(newFocusControl, focusedControl)) continue
                newFocusRect.setTo(0f, 0f, newFocusControl.width, newFocusControl.height)
                newFocusControl.rectLocalToGlobal(newFocusRect, newFocusRect)
                var closestDistance = 9223372036854775807L.toFloat()

                // Each branch measures from the midpoint of the old rectangle's edge facing the
                // key to the midpoint of the candidate's facing edge. For example, pressing right
                // with old focus at x 0..100, y 0..40 and a candidate at x 120..220, y 0..40 uses
                // the points (100, 20) and (120, 20).
                if (colDelta == 1 && newFocusRect.x > oldFocusRect.x && newFocusRect.bottom > oldFocusRect.y) {
                    closestDistance = MathUtils.distance(
                        oldFocusRect.right,
                        oldFocusRect.y + oldFocusRect.height / 2,
                        newFocusRect.x,
                        newFocusRect.y + newFocusRect.height / 2
                    )
                } else if (colDelta == -1 && newFocusRect.right < oldFocusRect.right) {
                    closestDistance = MathUtils.distance(
                        oldFocusRect.x,
                        oldFocusRect.y + oldFocusRect.height / 2,
                        newFocusRect.right,
                        newFocusRect.y + newFocusRect.height / 2
                    )
                } else if (rowDelta == 1 && newFocusRect.y > oldFocusRect.y) {
                    closestDistance = MathUtils.distance(
                        oldFocusRect.x + oldFocusRect.width / 2,
                        oldFocusRect.bottom,
                        newFocusRect.x + newFocusRect.width / 2,
                        newFocusRect.y
                    )
                } else if (rowDelta == -1 && newFocusRect.bottom < oldFocusRect.bottom) {
                    closestDistance = MathUtils.distance(
                        oldFocusRect.x + oldFocusRect.width / 2,
                        oldFocusRect.y,
                        newFocusRect.x + newFocusRect.width / 2,
                        newFocusRect.bottom
                    )
                }

                // The strict less-than keeps the earliest candidate in focusCandidates order when
                // two distances tie.
                if (abs(closestDistance) < minDistance) {
                    minDistance = abs(closestDistance)
                    closestControl = newFocusControl
                }
            }

            // A focus-enabled Control among the winner's ancestors takes its place, unless that
            // ancestor lies inside the current focus.
            val newFocus = closestControl?.ancestors()?.firstOrNull { it is Control && it.isFocusEnabled() } as Control?
            if (newFocus != null && !DisplayUtil.isDescendantOf(newFocus, focusedControl)) {
                closestControl = newFocus
            }
            // With no target, only an unmodified left press dispatches invalidated. A found target
            // is highlighted when no modifiers are held or when it shares the old focus's parent,
            // and focusedControl itself is not changed here.
            if (closestControl == null) {
                if (keyCode == 21 && e.modifiers == 0) {
                    invalidate()
                }
            } else if (e.modifiers == 0 || closestControl.parent == oldFocus.parent) {
                closestControl.setHighlighted(true)
            }

        }
    }

    /**
     * focusedControl and lastFocusTarget are left as they are.
     */
    open fun reset() {
        focusCandidates.clear()
        if (autoHideTimer.onTick.has(::autoHideFocusTick)) {
            autoHideTimer.onTick.remove(::autoHideFocusTick)
        }
    }

    /**
     * The timer restarts even when the control is unchanged. focusedControl is cleared before the
     * previous control is unhighlighted, so anything that call triggers sees no focus.
     * focusChanged fires only on an actual change.
     */
    fun setFocusedControl(control: Control?) {
        autoHideTimer.reset()
        val previous = this.focusedControl
        if (previous == control) return
        if (previous != null) {
            this.focusedControl = null
            previous.setHighlighted(false)
        }
        this.focusedControl = control
        focusChanged.dispatch()
    }

    /**
     * There is no duplicate check, so registering twice stores the control twice, and one false
     * call removes only the first copy.
     */
    fun setControlFocusable(c: Control, focusable: Boolean) {
        if (focusable) {
            focusCandidates.add(c)
            return
        }
        focusCandidates.remove(c)
    }

    /**
     * Any key restarts the auto-hide timer. A d-pad key with action 0 is reported as handled even
     * when focus does not move.
     */
    fun handleKeyEvent(e: KeyEvent2): Boolean {
        autoHideTimer.reset()
        val keyCode = e.keyCode
        if (e.action == 0 && KeyEvent2.isDpadKey(keyCode)) {
            moveFocusByArrowKey(e)
            return true
        }
        return false
    }

    open fun invalidate() {
        invalidated.dispatch()
    }

}
