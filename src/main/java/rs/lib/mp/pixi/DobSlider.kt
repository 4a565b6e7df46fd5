/*
 * Slides a display object along one axis into or out of the box it sits in, using a tween with
 * duration 150. play picks an edge, either the fixed one or the nearest, and computes the
 * coordinate just beyond that edge. In mode 1 it moves the object there and tweens it back to
 * where it was; in mode 2 it tweens it out and hides it when the tween ends. The end is announced
 * on dispatcher with a SlideController event. box must be set before play runs on an object that
 * is on a stage.
 */
package rs.lib.mp.pixi

import animation.Animation2
import animation.AnimationListener
import animation.Tween
import app.skin.LayoutBox
import rs.core.event.BooleanSignal
import rs.core.event.Event
import tween.TweenFactory

class DobSlider(private val dob: DisplayObject) {
    private var tween: Tween? = null
    var sliding = false
        private set
    val dispatcher = BooleanSignal()
    private val controller = SlideController()
    lateinit var box: Shape

    // 0 picks the nearest edge; 1 left, 2 right, 3 top, 4 bottom
    private var slideSide = 0

    // 1 slides in from the edge, 2 slides out to the edge and hides
    private var slideMode = 1

    fun setDirection(mode: Int) {
        slideMode = mode
    }

    /**
     * Cancels, disposes and forgets the tween.
     */
    fun stopTween() {
        tween?.cancel()
        tween?.dispose()
        tween = null
    }

    fun setSlideSide(side: Int) {
        slideSide = side
    }

    fun play() {
        val running = tween
        if (running?.isRunning == true) {
            running.cancel()
        }
        // Off stage there is nothing to animate, so listeners are notified at once and sliding
        // keeps its old value.
        if (dob.stage == null) {
            dispatcher.dispatch(controller)
            return
        }
        sliding = true
        var newSlideSide = slideSide
        // Pick the edge with the smallest gap; the left gap is compared to the right gap first, then
        // top and bottom in turn.
        if (newSlideSide == 0) {
            // Comparisons are strict, so ties go to the edge checked first. Example: box 100×100,
            // x=10, width 50, y=5, height 20. The right gap is 40, not below 10, so left is
            // chosen; the top gap of 5 is below 10, so top; the bottom gap of 75 is not below 5,
            // so the result is top (3).
            var min = dob.x
            var d = box.width - (dob.x + DisplayUtil.getWidthOf(dob))
            newSlideSide = if (d < min) {
                min = d
                2
            } else {
                1
            }
            d = dob.y
            if (d < min) {
                min = d
                newSlideSide = 3
            }
            d = box.height - (dob.y + DisplayUtil.getHeightOf(dob))
            if (d < min) {
                newSlideSide = 4
            }
        }
        var d = 0f
        var dest = 0f
        when (newSlideSide) {
            // For left, the object's right edge ends at 0; for right, its left edge ends at
            // box.width. Vertical targets go into d.
            1 -> dest = -(dob.x + DisplayUtil.getWidthOf(dob))
            2 -> dest = box.width - dob.x
            3 -> d = -(dob.y + DisplayUtil.getHeightOf(dob))
            4 -> d = box.height
        }
        val horizontal =
            newSlideSide == 1 || newSlideSide == 2
        // Mode 1 swaps the values: the object jumps to the off-box coordinate, and its original
        // position becomes the tween target.
        if (slideMode == 1) {
            if (horizontal) {
                val value = dob.x
                dob.x = dest
                dest = value
            } else {
                val value = dob.y
                dob.y = d
                d = value
            }
        }
        this.tween?.cancel()
        val tween: Tween =
            if (horizontal) TweenFactory.createXTween(dob) else TweenFactory.createYTween(dob).also { dest = d }
        this.tween = tween
        tween.duration = 150
        tween.addListener(object : AnimationListener {
            override fun onAnimationEnd(animation: Animation2) {
                sliding = false
                dispatcher.dispatch(controller)
                // Mode 2 hides the object only after the slide-out ends, and after listeners have
                // been notified.
                if (slideMode == 2) {
                    dob.isVisible = false
                }
            }
        })
        dob.isVisible = true
        tween.target = dest
        tween.start()
    }


    /**
     * The event sent on dispatcher; it holds a reference back to its slider.
     */
    inner class SlideController : Event("DobSlideController") {
        private val slider: DobSlider = this@DobSlider
    }

    companion object
}
