/*
 * Lends out one set of MovieClips under a use counter: the first outstanding acquire gets the
 * original array and each further concurrent acquire gets fresh clones. release lowers the
 * counter, so once every acquire has been released the originals are handed out again. dispose
 * disposes the originals and makes later acquire calls throw.
 */
package app.skin

import rs.core.severe
import rs.lib.mp.pixi.MovieClip

class MovieClipVectorSource (original: Array<MovieClip>) {
    private var clips: Array<MovieClip>
    private var myCounter = 0
    private var isDisposed = false

    fun dispose() {
        myCounter = 0
        clips.forEach {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        isDisposed = true
    }

    fun release() {
        // A release without a matching acquire is logged and ignored, which keeps the counter at
        // zero or above.
        if (myCounter - 1 < 0) {
            severe("MovieClipVectorSource.release(), myCounter = $myCounter")
            return
        }
        myCounter--
    }

    fun acquire(): Array<MovieClip> {
        myCounter++
        if (isDisposed) {
            throw RuntimeException("disposed")
        }
        return if (myCounter == 1) {
            clips
        }
        else {
            MovieClipArrayHelper.toMovieClips(clips)
        }

    }

    init {
        clips = original
    }

    interface Listener {
        fun onDisposed(source: MovieClipVectorSource)
    }

}
