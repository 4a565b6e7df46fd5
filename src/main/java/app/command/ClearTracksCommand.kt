package app.command

/** Clears all the actor's animation tracks, then finishes. */
class ClearTracksCommand : Command() {
    override fun start() {
        getSpineActor().clearAllTracks()
        finish()
    }
}
