package animation

import android.animation.TimeInterpolator
import android.view.animation.AccelerateDecelerateInterpolator

/** The easing HUD tweens use: slow at both ends. */
object TweenConfigFactory {
    fun create(): TimeInterpolator = AccelerateDecelerateInterpolator()
}
