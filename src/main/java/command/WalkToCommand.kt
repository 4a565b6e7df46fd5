package command

import actor.command.ScriptedWalk

/** Walks the actor to the world x [x] on its level. */
class WalkToCommand(x: Float) : ScriptedWalk(x)
