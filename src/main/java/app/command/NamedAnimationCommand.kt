/*
 * Subclass of PlayAnimationCommand that keeps the single clip's name in animName and starts every
 * clip at time zero.
 */
package app.command

open class NamedAnimationCommand : PlayAnimationCommand {
    lateinit var animName: String

    /** Plays [animName] once on the body track. */
    constructor(animName: String) : this(0, animName)

    constructor(trackIndex: Int, animName: String, loop: Boolean = false, queue: Boolean = false) : super(
        trackIndex, animName, loop, queue
    ) {
        setStartTime(0f)
        this.animName = animName
    }

    constructor(animName: String, queue: Boolean = false, loop: Boolean = false) : super(
        animName, queue, loop
    ) {
        setStartTime(0f)
        this.animName = animName
    }

    /**
     * Leaves animName unassigned, so reading it first throws.
     */
    constructor() : super() {
        setStartTime(0f)
    }
}
