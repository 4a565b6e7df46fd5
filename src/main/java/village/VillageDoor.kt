package village

import app.landscape2.LandscapePart

/**
 * The house door: plays the door animations on the house skeleton's door track and remembers
 * whether a human is passing through it (between its door_open and door_close).
 */
class VillageDoor : LandscapePart() {
    private var passing = false
    private var idleFinished = true

    private val houseActor
        get() = (landscape as VillageLandscape).arena2.house.house

    /** Whether the door is open to a human (WaitDoorCommand waits for it): nobody is passing through it. */
    fun isOpen(): Boolean = !passing

    fun close() {
        playCloseAnimation()
    }

    fun isIdleFinished(): Boolean = idleFinished

    /** Stops a looping door idle. */
    fun resetIdle() {
        idleFinished = true
        houseActor.setEmptyAnimation(DOOR_TRACK)
    }

    fun playOpenAnimation() {
        passing = true
        houseActor.playAnimation(DOOR_TRACK, "door_open")
    }

    fun playCloseAnimation() {
        passing = false
        houseActor.playAnimation(DOOR_TRACK, "door_close")
    }

    /** Plays the door's part of a human's door animation, once. */
    fun playDoorTransition(name: String, speed: Float) {
        houseActor.playAnimation(DOOR_TRACK, name, false, false, speed)
    }

    /** Queues a door animation after the current one; a looping one counts as an unfinished idle. */
    fun playDoorAnimation(name: String, speed: Float, loop: Boolean) {
        idleFinished = !loop
        houseActor.playAnimation(DOOR_TRACK, name, loop, true, speed)
    }

    companion object {
        private const val DOOR_TRACK = 1
    }

    /** The door's x: the walk graph's node 2, where the humans come out. */
    val positionX: Float
        get() = (landscape as VillageLandscape).arena2.getActorSettings().getNode(2).position.values[0]

    /** Plays a door clip at once, or queues a looping one after it. */
    fun play(name: String, speed: Float, loop: Boolean = false) {
        if (loop) playDoorAnimation(name, speed, true) else playDoorTransition(name, speed)
    }
}
