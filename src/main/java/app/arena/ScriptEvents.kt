package app.arena

/** Scene events that scripts post on the arena's events. */
object ScriptEvents {
    /** An activity of a script (a dog's bark...), named by [type]. */
    class ActivityEvent(type: String, source: Any?) : AnimationPlayer.SceneEvent(type, source)
}
