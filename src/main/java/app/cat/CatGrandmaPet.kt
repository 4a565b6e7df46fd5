/*
 * A cat script for being petted: while it runs it listens on actorState for scene events, and on
 * each idle tick it sends an interaction_request. A response code of 1 creates a PetCatTransition
 * with the responder. If no interaction results, the cat yawns and waits a random whole number of
 * seconds before the next tick. attachPet hides the cat and attaches it to the "cat" slot of the
 * grandma's spine, scaled by the ratio of the two projector scales; detachPet reverses this.
 * Finishing records the cat's idle track time.
 */
package app.cat

import app.arena.AnimationPlayer
import app.arena.ScriptArenaActor
import app.command.DelayAction
import app.grandma.PetCatTransition
import app.village.grandma.GrandmaActor
import geometry.Point2
import time.Clock

/** Grandma picks up cat, pets it */
class CatGrandmaPet : CatScript("CatGrandmaPet"), AnimationPlayer.EventListener {
    private var responseCode = 0
    private var pendingRequest: ScriptArenaActor? = null

    override fun onInit() {
        actorState.add(this)
    }

    override fun onEvent(e: Any?) {
        handleEvent(e as AnimationPlayer.SceneEvent)
    }

    /** Returns true when an interaction is set after the request */
    private fun requestPetInteraction(): Boolean {
        // Reset so that only a response delivered during the play call below can set an
        // interaction.
        responseCode = 0
        actorState.play(AnimationPlayer.SceneEvent(
            "interaction_request", this, mask))
        if (responseCode == 1) {
            val grandma = checkNotNull(pendingRequest)
            interaction = PetCatTransition(this, grandma)
        }
        // Also true when an interaction was already set before this call, so an ongoing
        // interaction stops the yawn from being queued.
        return interaction != null
    }

    override fun onExit() {
        actorState.remove(this)
    }

    override fun doFinish() {
        super.doFinish()
        villageArena.cat.setIdleTrackTime(Clock.now())
    }

    private fun getSpineObject2(): GrandmaActor = villageArena.grandma


    override fun onIdle() {
        // After 60 s no new request is made; the script still finishes only once the interaction
        // has completed.
        if (elapsedSeconds >= 60f) {
            if (isCompleted) finish()
        } else if (!requestPetInteraction()) {
            addPlay("idle/yawns_in_profile")
            scheduleYawn()
        }
    }

    val isHidden: Boolean get() = !arenaActor.isVisible

    fun handleEvent(e: AnimationPlayer.SceneEvent) {
        // Events are handled only on the actor's own thread.
        arenaActor.threadController.checkThread()
        if (e.type == "interaction_response") {
            responseCode = e.code
            pendingRequest = e.source as ScriptArenaActor
        }
    }

    override fun onInteractionCancelled() {
        if (isCompleted) finish()
    }

    private fun scheduleYawn() {
        // Example: nextLong returning 4 gives a 4000 ms delay.
        val interval = idGenerator.nextLong(2L, 10L) * 1000L
        add(DelayAction(interval))
    }

    /** The pet interaction has run to its end. */
    private val isCompleted: Boolean get() = interaction?.completed == true

    fun attachPet() {
        // Example: a cat scale of 0.5 against a grandma scale of 1.0 gives a ratio of 0.5, so the
        // origin becomes ((135+10)*0.5, (90+28)*0.5) = (72.5, 59).
        val ratio = arenaActor.projectorScale / getSpineObject2().projectorScale
        val origin = Point2((catOffset.values[0] + 10f) * ratio, (catOffset.values[1] + 28f) * ratio)
        getSpineObject2().spine.attachActorToSlot(
            "cat", "cat", 0f, -ratio, 0f, 0f, 0f,
            origin.values[0], origin.values[1], 0f, true, arenaActor)
        // While attached, the cat is drawn through the grandma skeleton, so its own actor stays
        // hidden until detachPet.
        arenaActor.isVisible = false
    }

    fun detachPet() {
        getSpineObject2().spine.removeSkeletonFromSlot("cat")
        arenaActor.isVisible = true
    }
    companion object {
        private val catOffset = Point2(135f, 90f)

        private val petOffset = Point2(270f, 0f)

        fun getPetOffset(): Point2 {
            return petOffset
        }
    }
}
