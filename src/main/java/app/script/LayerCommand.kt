package app.script

import app.command.PlayAnimationCommand

/** Plays one animation on the actor's base track; with setLoop(true) it holds the pose until the next command. */
class LayerCommand(animName: String) : PlayAnimationCommand(animName)
