package tween

import animation.Tween
import rs.lib.mp.pixi.DisplayObject

/** Tweens of a display object's alpha, x or y. */
object TweenFactory {
    fun createTween(dob: DisplayObject): Tween = Tween(dob.alphaWrapper)

    fun createXTween(dob: DisplayObject): Tween = Tween(dob.xWrapper)

    fun createYTween(dob: DisplayObject): Tween = Tween(dob.yWrapper)
}
