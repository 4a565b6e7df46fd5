package landscape.spine

import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A character's skeleton shown in [container] as an armature: the host plays its animations and
 * hears when a loop of the current one ends ([Host.onLoopComplete]).
 */
abstract class ArmatureView(val container: DisplayObjectContainer) {
    /** Who plays the view's animations. */
    interface Host {
        fun onLoopComplete()
    }

    private var host: Host? = null

    fun setHost(value: Host?) {
        host = value
    }

    fun getHost(): Host = checkNotNull(host)

    abstract fun playAnimation(animationIndex: Int, name: String, loop: Boolean, restart: Boolean)

    abstract fun setPaused(value: Boolean)

    /** Listens for the end of each loop of the animation track [id]. */
    abstract fun attachLoopCompleteListener(id: String)
}
