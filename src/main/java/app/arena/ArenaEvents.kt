package app.arena

/** The arena's scene events as a scene listens to them. */
class ArenaEvents {
    /** Told of each scene event of the arena. */
    interface EventListener {
        fun onEvent(data: Any)
    }

    /** An event of a scene in the arena: its [type] and the script or actor it came from. */
    open class SceneEvent(type: String, source: Any?) : AnimationPlayer.SceneEvent(type, source)
}
