package animation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import runtime.ValueWrapper

/** Moves one float property from its value at start to target over duration ms. */
open class Tween(private val property: ValueWrapper<Float>) : Animation2() {
    var target = 0f

    /** Easing of the run; linear when null. */
    var config: TimeInterpolator? = null

    private var animator: ValueAnimator? = null

    override fun doStart() {
        val a = ValueAnimator.ofFloat(property.get(), target)
        a.duration = duration
        a.interpolator = config
        a.addUpdateListener { property.set(it.animatedValue as Float) }
        a.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // A cancelled run has already let go of its animator
                if (animator !== a) return
                animator = null
                finish()
            }
        })
        animator = a
        a.start()
    }

    override fun doCancel() {
        val a = animator
        animator = null
        a?.cancel()
    }
}
