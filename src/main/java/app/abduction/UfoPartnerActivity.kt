/*
 * Coordinates two scripts through shared flags: the UFO's AbductionScript is side A and the
 * scenario is side B. A plays the UFO's start animation and sets startDone. B then plays the
 * actor's part and sets ending. A then plays the end animation and sets endDone. variant chooses
 * the animation direction, 3 for approach and 4 for release. PartnerAnimation ties the partner's
 * lightFraction to the UFO animation's progress.
 */
package app.abduction

import app.command.NamedAnimationCommand
import app.arena.ArenaActor
import app.arena.DuelScripts
import app.arena.ScriptArenaActor
import app.grandma.VillageActorBase

abstract class UfoPartnerActivity(ufo: Ufo, partner: ArenaActor) :
    VillageActorBase(ufo, partner, DuelScripts.StartMode.B) {
    protected val ufo: Ufo = ufo
    protected val partner: ArenaActor = partner
    /**
     * Only the callbacks queued in thinkingA set these flags; the subclasses read them in
     * thinkingB.
     */
    protected var startDone: Boolean = false
        private set
    protected var endDone: Boolean = false
        private set
    var variant: Int = 3
    var ending: Boolean = false

    override fun onBeforeStart() {
        // Stays NaN until a PartnerAnimation writes a phase.
        partner.lightFraction = Float.NaN
        if (scriptA.isFinished()) {
            scriptB.cancel()
        }
    }

    override fun thinkingA(s: ScriptArenaActor) {
        require(s is AbductionScript)
        // The start animation is queued once, since startDone flips after it plays and later
        // passes skip it.
        if (!startDone) {
            s.add(PartnerAnimation("start", variant))
            s.addCallback { startDone = true }
        }
        if (ending) {
            s.add(PartnerAnimation("end", variant))
            s.addCallback { endDone = true }
            s.addCallback {
                s.arenaActor.clearAllTracks()
                s.extractAI()
            }
        } else {
            // Keeps the UFO on its default loop until side B sets ending.
            s.addPlay(ufo.buildAnimationName(variant, "default"))
        }
    }

    inner class PartnerAnimation(animName: String, direction: Int) : NamedAnimationCommand(ufo.buildAnimationName(direction, animName)) {
        override fun update(delta: Float) {
            val track = checkNotNull(track)
            // Progress through the current loop: a trackTime of 0.5 in a duration of 2 gives 0.25,
            // and a complete track gives 1.
            val phase = if (track.isComplete) 1f else track.trackTime / track.trackDuration % 1f
            // The start animation brightens the partner from 0 to 1 and any other animation dims
            // it back, so a phase of 0.25 gives 0.75 there.
            partner.lightFraction = if (this.animName == "start") phase else 1f - phase
            super.update(delta)
        }
    }

    open class ApproachActivity(ufo: Ufo, partner: ArenaActor) : UfoPartnerActivity(ufo, partner) {
        init {
            variant = 3
        }

        override fun thinkingB(s: ScriptArenaActor) {
            require(s is AbductionScenario)
            // After the UFO's start animation, plays the actor's optional start and end
            // animations, then lets side A finish.
            if (startDone && !ending) {
                s.prepare()
                if (s.startAnimation != null) {
                    s.addPlay(s.startAnimation!!)
                }
                if (s.endAnimation != null) {
                    s.addPlay(s.endAnimation!!)
                }
                s.addCallback { ending = true }
            }
            if (endDone) {
                s.arenaActor.clearAllTracks()
                s.extractAI()
            }
        }
    }

    class ReleaseActivity(ufo: Ufo, partner: ArenaActor) : UfoPartnerActivity(ufo, partner) {
        init {
            variant = 4
        }

        override fun thinkingB(s: ScriptArenaActor) {
            require(s is ReleaseScenario)
            // Holds the partner at the UFO's ground point on every pass; the partner becomes
            // visible only after the UFO's start animation.
            partner.worldX = ufo.worldX
            partner.worldZ = ufo.worldZ
            partner.worldY = 0f
            if (startDone) {
                s.addCallback { partner.isVisible = true }
                s.addPlay(s.animRelease)
                s.addCallback {
                    ending = true
                    s.arenaActor.clearAllTracks()
                    s.extractAI()
                }
            }
        }
    }

    /** The UFO's skeleton actor, that the partner is tied to. */
    protected val ufoSpine: Ufo get() = ufo
}
