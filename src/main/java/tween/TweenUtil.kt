package tween

import app.slot.ArmatureAnimation

/** Starts animations by name. */
object TweenUtil {
    /** Plays the armature animation [name] from its start. */
    fun play(animation: ArmatureAnimation, name: String) = animation.play(name)
}
