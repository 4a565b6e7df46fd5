package app.abduction

import app.command.FlyCommand

/** The UFO's flight away with the dog aboard, along the direction its caller sets. */
class DogFlyCommand(speed: Float) : FlyCommand(speed) {
    override fun getDefaultAnimationName(): String = "fly/default_dog"
}
