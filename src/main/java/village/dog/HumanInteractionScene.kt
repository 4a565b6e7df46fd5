package village.dog

import app.arena.EndAction
import app.arena.ScriptArena
import app.arena.ScriptEvents
import app.command.DelayAction
import app.grandma.PettingDogSequence
import time.Clock
import village.Human

/**
 * Dog behavior scene: lies down and asks a human for interaction.
 */
class HumanInteractionScene(val human: Human) : DogBehavior(), ScriptEvents.Listener {
    /**
     * Set to 1 by a responder that accepts an interaction request.
     */
    private var interactionResult = 0
    private var interactionTarget: ScriptArena? = null
    override fun onInteractionCancelled() {
        scheduleNextAction()
    }

    override fun onIdle() {
        // After 30 seconds lying down, the dog gets back up and the scene ends.
        if (elapsedSeconds() >= 30.0f) {
            playAnimation("pose_change/lie_to_sit")
            playAnimation("pose_change/sit_to_stand")
            addCommand(EndAction())
            return
        }

        if (tryInteraction()) {
            return
        }

        scheduleNextAction()
    }

    override fun onReset() {
        dog.setLastEventTime(Clock.now())
    }

    override fun subscribeInteractions() {
        activityEvents().addListener("interaction_response", this)
    }

    override fun onEvent(event: ScriptEvents.ActivityEvent) {
        // Must run on the renderer thread, because tryInteraction relies on the result being
        // written synchronously.
        getStage().getRenderer().getThread().assertCurrent()
        if (event.getType() == "interaction_response") {
            interactionResult = event.getValue()
            interactionTarget = event.getSource()
        }
    }

    override fun unsubscribeInteractions() {
        activityEvents().removeListener("interaction_response", this)
    }
    override fun onStart() {
        playAnimation("pose_change/stand_to_sit")
        playAnimation("pose_change/sit_to_lie")
        // Waits a whole number of seconds from 0 to 4 before the first idle tick.
        setTimeout(getRandom().nextInt(0, 5) * 1000L)
    }

    private fun scheduleNextAction() {
        // Retries after 10 to 19 seconds.
        addCommand(DelayAction(getRandom().nextLong(10L, 20L) * 1000L))
    }

    private fun tryInteraction(): Boolean {
        // Reset before posting, so a request with no answer reads as declined.
        interactionResult = 0
        // Responders answer synchronously through onEvent.
        activityEvents().post(ScriptEvents.ActivityEvent("interaction_request", this, getTarget()))
        if (interactionResult == 1) {
            // A positive response must have set its source as the target.
            val target = checkNotNull(interactionTarget)
            setInteraction(PettingDogSequence(this, target, human))
        }
        return getInteraction() != null
    }

    companion object
}
