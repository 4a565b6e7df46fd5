package app.arena

import rs.core.task.RsTask

/**
 * A task given to an actor, run by the actor's script through an ActorTaskWrapper; it may refuse to start.
 */
abstract class ActorTask : RsTask() {
    /** False when the actor cannot take this task now. */
    open fun canStart(): Boolean = true
}
