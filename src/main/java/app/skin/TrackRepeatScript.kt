/*
 * Plays a MovieClipPlayer a set number of times as a Script. onStart rewinds the track to its
 * start or end frame, depending on direction, and installs a complete listener. That listener
 * counts down repeatCounter on each completion and calls finish at zero. doFinish and onReset
 * unpause the track and remove the listener. A count of -1 reverses the track and repeats without
 * end.
 */
package app.skin

import script.Script
import rs.core.severe
import rs.lib.mp.pixi.MovieClipPlayer

class TrackRepeatScript(private val track: MovieClipPlayer) : Script() {
    var onFinished: MovieClipPlayer.CompleteListener? = null
    private var repeatCounter = 1
    private var repeatCount = 1

    /**
     * Zero is rejected with a log and keeps the previous count; the new value also replaces the
     * remaining count of a run in progress.
     */
    fun setRepeatCount(i: Int) {
        if (i == 0) {
            severe("TrackScript.repeatCount(), unexpected repeatCount, n=$i")
            return
        }
        this.repeatCount = i
        this.repeatCounter = i
    }

    override fun doFinish() {
        track.setPaused(false)
        track.completeListener = null
    }

    override fun onReset() {
        track.setPaused(false)
        track.completeListener = null
    }

    /**
     * Pause changes reach the track only while the script runs.
     */
    override fun setPlaybackState(paused: Boolean) {
        if (!isRunning) {
            return
        }
        track.setPaused(paused)
    }

    override fun onStart() {
        repeatCounter = repeatCount
        if (track.isForward) {
            track.gotoStartFrame()
        } else {
            track.gotoEndFrame()
        }
        track.completeListener = trackListener
        if (this.repeatCounter == -1) {
            track.setReversed(true)
        }
        track.setPaused(isPaused())
    }

    private val trackListener: MovieClipPlayer.CompleteListener = object : MovieClipPlayer.CompleteListener {
        override fun onComplete(player: MovieClipPlayer) {
            // onFinished is called on every completion, including each loop of an endless repeat
            // and after the script has stopped.
            onFinished?.onComplete(player)
            if (!isRunning) {
                return
            }
            // -1 repeats forever
            if (repeatCounter == -1) {
                player.setPaused(isPaused())
                return
            }
            // With a count of 3, completions take the counter 3→2→1→0, and only the third calls
            // finish.
            repeatCounter -= 1
            if (repeatCounter == 0) {
                finish()
            }
        }
    }
}
