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
        spineObject.registerEventListener("interaction_response", this)
    }

    override fun onEvent(e: Any) {
        handleEvent(e as AnimationPlayer.SceneEvent)
    }

    /** Returns true when an interaction is set after the request */
    private fun requestPetInteraction(): Boolean {
        responseCode = 0
        spineObject.dispatch(AnimationPlayer.SceneEvent(
            "interaction_request", this, mask))
        if (responseCode == 1) {
            val grandma = checkNotNull(pendingRequest)
            interaction = PetCatTransition(this, grandma)
        }
        return interaction != null
    }

    override fun onPause() {
        spineObject.unregisterEventListener("interaction_response", this)
    }

    override fun onDeactivate() {
        getVillageArena().cat.idleTrackTime = Clock.now()
    }

    private fun getSpineObject2(): GrandmaActor = getVillageArena().grandma


    override fun onIdle() {
        // After 60 seconds no new request is made and the script only finishes if it is already
        // completed.
        if (elapsedSeconds >= 60f) {
            if (isCompleted) finish()
        } else if (!requestPetInteraction()) {
            playAnimation("idle/yawns_in_profile")
            scheduleYawn()
        }
    }

    val isHidden: Boolean get() = !spineActor.isVisible

    fun handleEvent(e: AnimationPlayer.SceneEvent) {
        // Event handling must run on the renderer thread; this check enforces that.
        stage.renderer.thread.verify()
        if (e.type == "interaction_response") {
            responseCode = e.code
            pendingRequest = e.source
        }
    }

    override fun onInteractionCancelled() {
        if (isCompleted) finish()
    }

    private fun scheduleYawn() {
        // Picks a whole number of seconds from 2 to 9, so the wait is 2000 to 9000 ms.
        val interval = idGenerator.nextLong(2L, 10L) * 1000L
        addAction(DelayAction(interval))
    }

    fun attachPet() {
        // Offsets are scaled by the cat-to-grandma screen scale ratio so the attached cat keeps
        // its on-screen size.
        val ratio = actor.screenScale / getSpineObject2().screenScale
        val origin = Point2((catOffset.data[0] + 10f) * ratio, (catOffset.data[1] + 28f) * ratio)
        getSpineObject2().spine.attachActorToSlot(
            "cat", "cat", 0f, -ratio, 0f, 0f, 0f,
            origin.data[0], origin.data[1], 0f, true, spineActor)
        // The free actor is hidden while its skeleton is drawn in grandma's slot, so only one copy
        // is visible.
        spineActor.isVisible = false
    }

    fun detachPet() {
        getSpineObject2().spine.removeSkeletonFromSlot("cat")
        spineActor.isVisible = true
    }
    companion object {
        private val catOffset = Point2(135f, 90f)

        private val petOffset = Point2(270f, 0f)

        fun getPetOffset(): Point2 {
            return petOffset
        }
    }
}
