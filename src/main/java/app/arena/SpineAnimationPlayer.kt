/*
 * Drives spine animation tracks for a script's actor and keeps the actor's per-track names and
 * entries in step with the spine animation state. playAnimation either starts a new entry or keeps
 * the current one. When starting, it chooses between set, add, or empty-then-add, applies mix time
 * and speed, and records the entry on the actor. Both successful paths end with onTrackStarted.
 * stopTrack mixes to an empty animation and blanks the stored name, and the other play and set
 * methods forward to playAnimation.
 */
package app.arena

import landscape.spine.AnimationParams
import rs.core.MpLogger
import rs.core.p
import rs.core.severe
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

open class SpineAnimationPlayer(private val script: ScriptArenaActor) {
    private val target: ArenaActor
        get() = script.arenaActor

    private val spine: SpineObject
        get() = script.spineObject

    fun clearAll() {
        target.clearAllTracks()
    }

    /**
     * A track counts as playing only when the actor holds both an entry and a non-empty name for
     * it. stopTrack blanks the name without touching the entry.
     */
    fun isPlaying(track: Int) = target.trackAt(track) != null && target.trackNames[track].isNotEmpty()


    /**
     * Plays the animation described by [data] on the given track.
     *
     * When the track is already playing the same animation and the entry can be reused, the current
     * entry is kept. A NaN mix time falls back to the script's blend time, a non-finite time scale
     * to the script's animation speed.
     */
    open fun playAnimation(track: Int, data: AnimationParams): SpineTrackEntry? {
        val trackEntry = target.trackAt(track)
        val currentAnimation = target.trackNames[track]
        val currentTrackEntry = target.trackAt(track)

        // A new entry is started unless the current one is playing the same animation and is not
        // complete (or the request loops), with the request not queued, strict or reset. Example:
        // a looping walk requested on a playing walk keeps its entry, while a queued walk starts a
        // new one.
        if (
            (trackEntry == null || !trackEntry.isPlaying || data.isStrict || data.resetOnStart || data.animationName != currentAnimation || data.isQueued) ||
            (trackEntry.isComplete && !data.isLoop) ||
            (currentTrackEntry == null || currentTrackEntry.animationName == null)
        ) {
            // A higher track with no stored name first gets an empty animation, so the new one
            // mixes in from it. A queued request is appended after the current entry. A positive
            // delay clears the track and then adds with that delay. Otherwise the animation
            // replaces the track at once.
            val entry = if (track > 0 && currentAnimation == "") {
                spine.state.setEmptyAnimation(track, 0.0f);
                spine.state.addAnimation(track, data.animationName, data.isLoop, data.delay);
            } else if (data.isQueued) {
                spine.state.addAnimation(track, data.animationName, data.isLoop, data.delay);
            } else if (data.delay > 1e-6f) {
                spine.state.setEmptyAnimation(track, 0.0f);
                spine.state.addAnimation(track, data.animationName, data.isLoop, data.delay);
            } else {
                spine.state.setAnimation(track, data.animationName, data.isLoop);
            }

            // A null entry means the animation name was not found. The actor's track is cleared, a
            // severe message is logged, and null is returned.
            if (entry.isNull) {
                target.clearTrack(track)

                var message = "===" + target.name + ": No such animation \"" + data.animationName + "\" track:" + track
                if (spine.state.isNull())
                    message += " (state.isNull=true)"
                severe(message)
                return null
            }

            // Read before setTrackEntry, so this still holds the previous animation's name, which
            // the blend-time lookup needs.
            val fromAnimationName = target.trackNames[track]
            val toAnimationName = data.animationName

            val mixTime = (if (data.mixDuration.isNaN()) {
                script.getBlendTime(fromAnimationName, toAnimationName)
            } else {
                data.mixDuration
            })

            // The final speed is script.speedScale times the chosen scale. For example, 0.5 × 2 =
            // 1.
            var speed = script.speedScale * if (!data.timeScale.isFinite()) {
                script.getAnimationSpeed(track, toAnimationName)
            } else {
                data.timeScale
            }

            entry.setMixDuration(mixTime);
            entry.timeScale = speed;
            // A held entry keeps its last frame posed instead of ending when it completes.
            if (data.holdLastFrame) entry.setTrackEnd(Float.MAX_VALUE)

            // zero-time updates apply the new entry settings right away
            if (data.isReverse) {
                entry.setReverse(true)
                spine.update(0f)
            }

            spine.update(0f)

            // Logging only, and it runs only when MpLogger.rd is set and either the script or the
            // actor is verbose.
            if (MpLogger.rd && (script.debug || target.verbose)) {
                val dur = entry.trackDuration
                var message = "playAnimation ${target.name} track=$track, \"$toAnimationName\" (\"$currentAnimation\")"

                if (data.isLoop)
                    message += ", isLoop"

                message += ", mix=$mixTime, dur=$dur"

                if (speed != 1f)
                    message += " speed=$speed"
                if (data.isQueued)
                    message += " queue"
                if (data.isReverse)
                    message += " reverse"

                if (data.isQueued && data.delay > 1e-6f)
                    message += " delay=${data.delay}"

                p(message)

                if (data.animationName == target.trackNames[track]) {
                    p("===  ${target.name}: condition to reuse: ${!data.isQueued} && (${target.trackAt(track).let { it != null && !it.isComplete }} || ${data.isLoop})")
                }
            }

            // The name and entry are recorded on the actor first. onTrackStarted then receives the
            // previous trackEntry, which may be null.
            target.setTrackEntry(track, data.animationName, entry)
            target.onTrackStarted(track, data, trackEntry)

            return entry
        }

        // On the reuse path trackEntry is non-null, because a null entry took the branch above. A
        // loop request can turn looping on here but never off.
        if (data.isLoop) {
            trackEntry.setLoop(true)
        }

        target.onTrackStarted(track, data, trackEntry)
        return currentTrackEntry
    }


    fun playNamed(track: Int, name: String, loop: Boolean = true, queue: Boolean = false): SpineTrackEntry? {
        return playAnimation(track, AnimationParams(name, loop, queue))
    }

    /**
     * Returns at once when the stored name is already empty. A NaN mix time becomes 0. Only the
     * name is blanked; the stored entry is left as it was.
     */
    fun stopTrack(track: Int, mixTime: Float = 0f) {
        val currentAnimation = target.trackNames[track]
        if (currentAnimation == "")
            return
        val mt = if (mixTime.isNaN()) 0f else mixTime
        spine.state.setEmptyAnimation(track, mt)
        if (MpLogger.rd && (script.debug || target.verbose))
            p("===  ${target.name}: tr$track: \"${target.trackNames[track]}\" > \"\" mix=$mt")
        target.trackNames[track] = ""
    }

    fun playOnTrack(track: Int, data: AnimationParams): SpineTrackEntry? = playAnimation(track, data)

    companion object {
        /** Plays [name] on [spine]'s track [track] straight away; null when the skeleton is not loaded. */
        fun playNamed(spine: SpineObject, track: Int, name: String, loop: Boolean): SpineTrackEntry? =
            if (spine.isLoaded) spine.state.setAnimation(track, name, loop) else null
    }
    fun setAnimation(track: Int, name: String, loop: Boolean, queue: Boolean): SpineTrackEntry? =
        playAnimation(track, AnimationParams(name, loop, queue))

    fun setAnimation(track: Int, data: AnimationParams): SpineTrackEntry? = playAnimation(track, data)
}
