package track

import app.village.human.ScriptHuman

/** Scripts an actor runs at the winter track. */
object TrackScripts {
    /** The actor is busy with the track's fun (sledding, skiing); others may join in. */
    open class Active(id: String) : ScriptHuman(id)
}
