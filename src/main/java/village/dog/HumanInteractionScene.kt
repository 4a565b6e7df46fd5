/*
 * Lies the dog down and, on each idle turn, broadcasts an interaction request through actorState.
 * Responders answer synchronously via onEvent. An accepted answer (code 1) starts a petting
 * sequence with the responder and the human. Otherwise the scene waits 10 to 20 seconds and asks
 * again. After 30 seconds it stands up and ends.
 */
package village.dog

import app.arena.EndAction
import app.arena.AnimationPlayer
import app.arena.ScriptArenaActor
import app.command.DelayAction
import app.grandma.PettingDogSequence
import time.Clock
import village.Human

/**
 * Dog behavior scene: lies down and asks a human for interaction.
 */
class HumanInteractionScene(val human: Human) : DogBehavior(), AnimationPlayer.EventListener {
    /**
     * Answer code from the last response. It is reset to 0 before each request.
     */
    private var interactionResult = 0
    private var interactionTarget: ScriptArenaActor? = null
    override fun onInteractionCancelled() {
        scheduleNextAction()
    }

    override fun onIdle() {
        // Past 30 seconds the dog gets up from lying, then the scene ends.
        if (elapsedSeconds >= 30.0f) {
            addPlay("pose_change/lie_to_sit")
            addPlay("pose_change/sit_to_stand")
            add(EndAction())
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

    override fun onInit() {
        // Registration lets the scene receive the responses it broadcasts. onExit removes it
        // again.
        actorState.add(this)
    }

    override fun onEvent(event: Any?) {
        event as AnimationPlayer.SceneEvent
        // The thread check requires responses to arrive on the actor's thread.
        arenaActor.threadController.checkThread()
        if (event.type == "interaction_response") {
            interactionResult = event.code
            interactionTarget = event.source as ScriptArenaActor
        }
    }

    override fun onExit() {
        actorState.remove(this)
    }
    override fun onStart() {
        addPlay("pose_change/stand_to_sit")
        addPlay("pose_change/sit_to_lie")
        // The random initial delay is a whole number of seconds.
        addDelay(idGenerator.nextInt(0, 5) * 1000L)
    }

    private fun scheduleNextAction() {
        // The retry delay is a whole number of seconds between 10 and 20.
        add(DelayAction(idGenerator.nextLong(10L, 20L) * 1000L))
    }

    private fun tryInteraction(): Boolean {
        interactionResult = 0
        // Responders answer synchronously through onEvent.
        actorState.play(AnimationPlayer.SceneEvent("interaction_request", this, mask))
        // Only code 1 starts petting, and the responder recorded in onEvent becomes the partner.
        if (interactionResult == 1) {
            val target = checkNotNull(interactionTarget)
            interaction = PettingDogSequence(this, target, human)
        }
        // The result also reports an interaction that was already set before this request.
        return interaction != null
    }

    companion object
}
