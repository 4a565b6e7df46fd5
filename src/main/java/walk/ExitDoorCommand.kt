package walk

import actor.command.ScriptedWalk

/** Walks grandpa to his house's door (the walk graph's node 2, where his yard scenes leave him at the door). */
class ExitDoorCommand : ScriptedWalk(DOOR_NODE) {
    companion object {
        const val DOOR_NODE = 2
    }
}
