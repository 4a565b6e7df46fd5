/*
 * Plays a one-shot pulse on a view. It scales up from 1.0 to 1.3 over 200 ms with acceleration,
 * then eases down to 1.1 over 200 ms, for about 400 ms in total. Both axes move together.
 */
package app.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator

// Расширение для анимации пульсации
fun View.playPulseAnimation() {
    val accelerator = AccelerateInterpolator()
    val decelerator = DecelerateInterpolator()

    // Шаг 1: Scale Up (Увеличение)
    val expandAnim = AnimatorSet().apply {
        playTogether(
            ObjectAnimator.ofFloat(this@playPulseAnimation, View.SCALE_X, 1.0f, 1.3f),
            ObjectAnimator.ofFloat(this@playPulseAnimation, View.SCALE_Y, 1.0f, 1.3f)
        )
        interpolator = accelerator
        duration = 200
    }

    // Шаг 2: Scale Down (Уменьшение до 1.1)
    val shrinkAnim = AnimatorSet().apply {
        playTogether(
            ObjectAnimator.ofFloat(this@playPulseAnimation, View.SCALE_X, 1.3f, 1.1f),
            ObjectAnimator.ofFloat(this@playPulseAnimation, View.SCALE_Y, 1.3f, 1.1f)
        )
        duration = 200
        interpolator = decelerator
    }

    // Общий набор последовательных анимаций
    AnimatorSet().apply {
        playSequentially(expandAnim, shrinkAnim)
        start()
    }
}
