/*
 * Holds one MovieClipPlayer per clip name and shows at most one of them as a child: the selected
 * track's movie clip. The constructor wraps each clip in a player and registers it under its name,
 * logging and skipping unnamed or duplicate ones. selectTrackByName unpauses and removes the
 * previously selected clip before adding the new one. removeAllTracks also runs before children
 * are disposed; it detaches the selected clip and disposes every player on its clip's thread.
 */
package app.skin

import rs.core.severe
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.MovieClipPlayer

class TrackStack(clips: Array<MovieClip>) : DisplayObjectContainer() {
    private var selectedName: String? = null
    private val tracks = HashMap<String, MovieClipPlayer>()

    init {
        addClips(clips)
    }

    private fun addClips(clips: Array<MovieClip>) {
        for (mc in clips) {
            addTrack(MovieClipPlayer(mc))
        }
    }

    fun selectTrackByName(name: String?): MovieClipPlayer {
        if (isDisposed) {
            throw IllegalStateException("Disposed")
        }
        // Reselecting the current name returns its track without re-adding the clip; if both the
        // current and requested names are null, it throws.
        if (selectedName == name) {
            return name?.let { tracks[it] } ?: throw IllegalStateException("Required value was null.")
        }
        selectedName?.let {
            val track = tracks[it] ?: throw IllegalStateException("TrackStack.selectTrackByName(), not found, name=$selectedName")
            track.setPaused(false)
            removeChild(track.getMovieClip())
        }
        // selectedName changes before the null and lookup checks, so a failed selection leaves the
        // name set with no clip shown.
        selectedName = name
        val name = name ?: throw IllegalStateException("name is null")
        val track = tracks[name] ?: throw IllegalStateException("track not found, name=$selectedName")
        addChild(track.getMovieClip())
        return track
    }

    override fun doBeforeChildrenDispose() {
        removeAllTracks()
    }

    fun addTrack(track: MovieClipPlayer) {
        val key = track.getName()
        if (key == null) {
            severe("TrackStack.add(), name missing, track.mc=${track.getMovieClip()}")
            return
        }
        if (tracks[key] != null) {
            severe("TrackStack.add(), track is already added, name=$key")
            return
        }
        tracks[key] = track
        // If an earlier selection of this name failed because the track was missing, the name is
        // already selected, so the clip is shown as soon as it is added.
        if (this.selectedName == key) {
            addChild(track.getMovieClip())
        }
    }

    fun getSelectedTrack(): MovieClipPlayer? {
        return tracks[selectedName ?: return null]
    }

    fun getTrack(name: String): MovieClipPlayer {
        return findTrack(name) ?: throw IllegalStateException("Required value was null.")
    }

    fun findTrack(name: String): MovieClipPlayer? {
        return tracks[name]
    }

    fun removeAllTracks() {
        getSelectedTrack()?.let {
            removeChild(it.getMovieClip())
        }
        for (key in tracks.keys) {
            val track = tracks[key] ?: continue
            // A player off its clip's thread throws midway, leaving earlier players disposed and
            // the map uncleared.
            if (!track.getMovieClip().threadController.isOnThread) {
                throw IllegalStateException("not an mc thread")
            }
            track.dispose()
        }
        tracks.clear()
    }

    fun selectTrack(track: MovieClipPlayer) {
        selectTrackByName(track.getName())
    }
}
