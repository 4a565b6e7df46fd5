/*
 * Waits for the listed animation tracks to complete, optionally stopping them first with a 0.3
 * mix. It can also wait for track 0's looping clip to end its current cycle or reach its half
 * point. update() scans the listed tracks every frame and freezes track 0's loop once when cycle
 * waiting is on. When everything is complete, it clears the listed tracks, unless they were
 * stopped in start(), and finishes.
 */
package actor.command

import app.command.Command

class WaitTracksCommand(private val level: Array<Int>, private val stopNow: Boolean): Command() {
    /**
     * Set through setWaitCycle: wait for track 0's current cycle to end.
     */
    private var waitCycle = false
    @set:JvmName("assignFinishCycle")
    var finishCycle = false
    private var cycleFrozen = false
    private var cycleProgress = 0f
    private var mix = 0.3f

    @Suppress("unused")
    constructor() : this(arrayOf(), false)

    override fun start() {
        if (stopNow) level.forEach { index -> script.tracker.stopTrack(index, mix) }
    }

    override fun update(dt: Float) {
        val done = run {
            var complete = true
            for (index in level) {
                val track = script.arenaActor.trackAt(index)
                // A track holds the wait only if it exists, is not complete and has an animation;
                // missing tracks count as done.
                if (track != null && !track.isComplete && track.animationName != null) {
                    complete = false
                    break
                }
            }

            val hasCycleTrack = waitCycle || finishCycle
            if (hasCycleTrack) {
                val track = script.arenaActor.trackAt(0)
                if (track != null) {
                    // Runs once: looping stops, time wraps into the current cycle and its fraction
                    // is saved. Example: duration 2 and time 5 become time 1 and progress 0.5.
                    if (!cycleFrozen) {
                        cycleFrozen = true
                        track.setLoop(false)
                        val dur = track.trackDuration
                        val time = track.trackTime % dur
                        track.trackTime = time
                        cycleProgress = time / dur
                    }

                    if (finishCycle) {
                        // Past the half point it waits for the clip's end; otherwise it waits only
                        // until 0.5. For example, a freeze at 0.3 completes at 0.5.
                        if (cycleProgress > 0.5f) {
                            complete = complete && track.isComplete
                        } else {
                            val progress = (track.trackTime / track.trackDuration) % 1f
                            complete = complete && progress >= 0.5f
                        }
                    } else {
                        complete = complete && track.isComplete
                    }
                }
            }
            if (complete && !stopNow) {
                for (index in level) {
                    script.arenaActor.clearTrack(index)
                }
            }
            complete
        }
        if (done) finish()
    }

    fun setWaitCycle(value: Boolean) {
        this.waitCycle = value
    }

    fun setFinishCycle(value: Boolean) {
        this.finishCycle = value
    }

    override val name: String get() {
        return "waitTracks([${level.joinToString(",")}], stopNow=${this.stopNow}, waitCycle=${waitCycle}, mix=${mix})"
    }
}
