/* Stand-in for the armature runtime's animation body (see Armature.kt): its armatures by name and the animation it plays. */
package armature

import app.slot.Armature

/** Plays the animation [animationName] on its armatures; paused or running. */
class ArmatureBody {
    val armatures = ArrayList<Armature>()
    var animationName: String? = null
        private set
    var isRunning = false
        private set
    var isPaused = false
        private set

    @JvmName("setAnimationNameValue")
    fun setAnimationName(name: String) {
        animationName = name
    }

    /** Plays the animation from its start. */
    fun start() {
        isRunning = true
    }

    @JvmName("setPausedValue")
    fun setPaused(value: Boolean) {
        isPaused = value
    }

    fun findArmature(name: String): Armature? = armatures.firstOrNull { it.name == name }
}
