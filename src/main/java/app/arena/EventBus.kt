package app.arena

/** The arena's scene events ([AnimationPlayer]) under the names the tree's scenes listen by. */
object EventBus {
    /** Receives the scene events the arena plays. */
    interface Listener : AnimationPlayer.EventListener

    /** A scene event the arena plays ([AnimationPlayer.SceneEvent]). */
    interface SceneEvent
}
