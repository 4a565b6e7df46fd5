package motion

import app.command.NamedAnimationCommand

/** Plays the actor's idle clip [animName] once. */
class PlayIdleCommand(animName: String) : NamedAnimationCommand(animName)
