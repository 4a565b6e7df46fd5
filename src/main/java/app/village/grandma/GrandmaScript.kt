/*
 * Base for grandma scripts: it supplies her animation player and tweaks the inherited rules for
 * blending, speed and turning. Blending out of carry animations is cut to zero, "walk/start" plays
 * at 0.75 speed, and carry and milk-end walks choose fixed rotations. TrackSetup hooks the carry
 * animation at carryAnims[1] on track 0 so that its spine events call onDirectionChange(false).
 * doFinish runs the base finish and then the updateSequence hook.
 */
package app.village.grandma

import app.arena.ScriptArenaActor
import app.arena.SpineAnimationPlayer
import app.village.human.ScriptHuman
import app.village.human.HumanAnims
import landscape.spine.AnimationParams
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

abstract class GrandmaScript(id: String) : ScriptHuman(id) {
    /**
     * Created once per script; tracker hands out this same instance.
     */
    private val track = TrackSetup(this)
    override fun getBlendTime(cur: String, next: String): Float {
        // These carry animations cut straight to the next one with no blend.
        if (cur == HumanAnims.carryAnims[1] || cur == "tracks/hand/home_out/hand_carry_right" || cur == "tracks/hand/home_out/hand_carry_left") return 0f
        val time = super.getBlendTime(cur, next)
        return time
    }

    override val tracker: TrackSetup
        get() {
            return track
        }

    /** The pig, grandma's partner in her games. */
    val partner: ScriptHuman.Partner
        get() = partnerActor

    override val human: GrandmaActor
        get() {
            // The arena actor must be a GrandmaActor, or this cast throws.
            return arenaActor as GrandmaActor
        }


    override fun getAnimationSpeed(trackIndex: Int, name: String): Float {
        if (name == "walk/start") {
            return 0.75f
        }
        val speed = super.getAnimationSpeed(trackIndex, name)
        return speed
    }

    override fun findRotationAnim(walkAnim: String, reverse: Boolean): String? {
        // A reversed "milk/end..." walk turns through "rotation/0". Carry walks turn through it
        // only in reverse and use no rotation going forward. All other walks defer to the base.
        if (walkAnim.startsWith("milk/end") && reverse) {
            return "rotation/0"
        }
        if (walkAnim in HumanAnims.carryAnims) {
            return if (reverse) "rotation/0" else null
        }
        val rotationAnim = super.findRotationAnim(walkAnim, reverse)
        return rotationAnim
    }

    inner class TrackSetup(script: ScriptArenaActor) : SpineAnimationPlayer(script) {
        override fun playAnimation(index: Int, data: AnimationParams): SpineTrackEntry? {
            val entry = super.playAnimation(index, data)
            // The listener goes only on a track-0 entry of the carry animation that actually
            // started.
            if (index == 0 && data.animationName == HumanAnims.carryAnims[1] && entry != null) {
                entry.setListener { state, trackIndex, e, event ->
                    this@TrackSetup.handleSpineEvent(script = this@GrandmaScript, state = state, trackIndex = trackIndex, e = e, event = event)
                }
            }
            return entry
        }

        private fun handleSpineEvent(
            script: GrandmaScript,
            state: SpineAnimationState,
            trackIndex: Int,
            e: SpineTrackEntry,
            event: String,
        ) {
            // Any event on track 2 flips direction; on track 5 only "flip" does, and everything
            // else is ignored.
            if (trackIndex != 2) {
                if (trackIndex == 5 && event == "flip") {
                    script.onDirectionChange(false)
                }
            } else {
                script.onDirectionChange(false)
            }
        }
    }

    /** Called when the script finishes. */
    open fun updateSequence() {}

    override fun doFinish() {
        // The base finish runs before the subclass hook.
        super.doFinish()
        updateSequence()
    }
    /** Grandma's skeleton. */
    val spine: rs.lib.mp.spine.SpineObject
        get() = spineObject

    /** The scene's weight when a scene is picked among others. */
    open fun getScale6(): Float = scale
}
