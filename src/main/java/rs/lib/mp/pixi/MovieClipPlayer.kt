/*
 * Drives a MovieClip from a timer, stepping it one frame per tick forward or backward between a
 * start and an end frame. Start and end frames are 1-based while the clip's frames are 0-based, so
 * every jump subtracts one. At an edge the player either wraps toward the opposite edge when
 * reversed, or stops its timer. The complete listener is called whenever a tick ends with isEdge
 * true.
 */
package rs.lib.mp.pixi

import time.Timer
import rs.core.severe

class MovieClipPlayer(private val movieClip: MovieClip) {
    private var name: String? = null
    private var startFrame = 1
    private var endFrame = -1
    private var reversed = false
    private var forward = true
    private var stopAtEdge = false
    /**
     * Delay in milliseconds; 33 is what setFrameRate(30) gives.
     */
    private val timer = Timer(33)
    @JvmField
    var completeListener: CompleteListener? = null

    init {
        // In 1-based terms the last frame number equals the frame count.
        endFrame = movieClip.getFrameCount()
        // With the clip stopped, its own doFrameUpdate does nothing, so only tick moves it.
        movieClip.stop()
        timer.onTick.add(::tick)
    }

    private fun notifyFinished() {
        completeListener?.onComplete(this)
    }

    /**
     * Forward with frames 1 to 5: from index 2 it shows frame 4, and from index 3 it shows frame 5
     * and sets isEdge. The next tick starts on the end, so isEdge stays true. It then either shows
     * startFrame + 1 when reversed, or stops the timer and stays put. Backward mirrors this: from
     * index 3 it shows frame 3, and landing on startFrame sets isEdge.
     */
    private fun tick(source: Timer) {
        if (movieClip.parent == null) {
            severe("MovieClipPlayer.tick(), mc is not added to parent, name=" + movieClip.name + ", uin=" + timer.uin)
        }
        val frame: Int
        val currentFrame = movieClip.getCurrentFrame()
        var isEdge: Boolean
        val initialFrame = currentFrame + 1
        if (forward) {
            isEdge = initialFrame == endFrame
            if (!isEdge) {
                frame = currentFrame + 2
                isEdge = frame == endFrame
            } else if (reversed) {
                frame = startFrame + 1
            } else {
                timer.stop()
                frame = if (stopAtEdge) startFrame else {
                    currentFrame + 1
                }
            }
        } else {
            isEdge = initialFrame == startFrame
            if (!isEdge) {
                frame = currentFrame
                isEdge = currentFrame == startFrame
            } else if (reversed) {
                frame = endFrame - 1
            } else {
                timer.stop()
                frame = if (stopAtEdge) endFrame else {
                    currentFrame + 1
                }
            }
        }
        // A frame beyond endFrame, as happens after endFrame is lowered below the current frame,
        // is clamped to endFrame.
        val frame2 = if (frame > endFrame) {
            severe("frame > myEndFrame, fixed")

            endFrame
        } else frame

        movieClip.gotoFrame(frame2 - 1)
        if (isEdge) {
            notifyFinished()
        }
    }

    /**
     * Disposing the player also disposes its clip, unless the clip is already disposed.
     */
    fun dispose() {
        timer.onTick.remove(::tick)
        timer.stop()
        if (!movieClip.isDisposed) movieClip.dispose()
    }

    fun getMovieClip(): MovieClip {
        return movieClip
    }

    fun getName(): String? {
        return this.name ?: return movieClip.name
    }

    /// <summary>
    /// go to end frame
    /// </summary>
    fun gotoEndFrame() {
        movieClip.gotoFrame(this.endFrame - 1)
    }

    /// <summary>
    /// go to start frame
    /// </summary>
    fun gotoStartFrame() {
        movieClip.gotoFrame(this.startFrame - 1)
    }

    val isForward: Boolean
        get() = this.forward

    /// <summary>
    /// -1 means last
    /// </summary>
    fun setEndFrame(fr: Int) {
        this.endFrame = if (fr == -1) this.movieClip.getFrameCount() else fr
    }

    fun setForward(value: Boolean) {
        this.forward = value
    }

    fun setFrameRate(value: Int) {
        // The delay is truncated to whole milliseconds, so 60 gives 16.
        this.timer.delay = (1000F / value).toLong()
    }

    /// <summary>
    /// if the edge frame is reached - continues from the opposite edge
    /// </summary>
    fun setReversed(value: Boolean) {
        this.reversed = value
    }

    fun setPaused(value: Boolean) {
        this.timer.setPaused(value)
    }

    /**
     * -1 maps to the first frame. Unlike setEndFrame, the clip also jumps to the new start at
     * once.
     */
    fun setStartFrame(fr: Int) {
        var fr2 = fr
        if (fr2 == -1) {
            fr2 = 1
        }
        this.startFrame = fr2
        this.movieClip.gotoFrame(fr2 - 1)
    }

    fun interface CompleteListener {
        fun onComplete(player: MovieClipPlayer)
    }
}
