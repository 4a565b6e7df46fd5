package app.command

/** Clears all the actor's animation tracks, then finishes. */
class ClearTracksCommand : Command() {
    override fun start() {
        getSpineActor().clearAllTracks()
        finish()
    }
}

/** The track clear under the name the pair scenes queue it by, before a new clip. */
typealias ClearQueueCommand = ClearTracksCommand

/** The track clear under the name the cat's, grandma's and the storks' pair scenes queue it by before a turn's clip, as the pair skating queues [ClearTracksCommand]. */
typealias ClearCommand = ClearTracksCommand
