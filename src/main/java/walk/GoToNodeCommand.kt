package walk

import actor.command.ScriptedWalk

/** Walks the actor to the walk graph's node [nodeId]. */
class GoToNodeCommand(nodeId: Int) : ScriptedWalk(nodeId)
