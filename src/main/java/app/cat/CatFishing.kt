/*
 * A cat script that registers itself with actorState as a scene-event listener while it runs, sits
 * down, and then reacts to idle ticks and scene events. onIdle ends the script when the "fishing"
 * scene is not playing. When "fishing_sleep" is playing and more than a minute has passed since
 * the cat's tail track time, onIdle picks at random between asking for an interaction and queueing
 * the steal-and-eat sequence. The active flag, set by a callback queued in beforeStart, and busy,
 * held through the steal sequence, gate handleEvent. requestInteraction reads interactionResult
 * and pendingRequest right after actorState.play returns, so it depends on the response arriving
 * during that call.
 */
package app.cat

import animal.CatPose
import animal.TurnActivity
import actor.command.DisableTurnsCommand
import app.arena.AnimationPlayer
import app.arena.EndAction
import app.arena.ScriptArenaActor
import app.command.PlayAnimationCommand
import app.grandma.FishingBustedSequence
import util.DirectionUtils
import rs.core.log
import time.Clock
import kotlin.random.Random

class CatFishing : CatScript("CatFishing"), AnimationPlayer.EventListener {
    private var active = false
    private var busy = false
    /**
     * Code from the last interaction_response event; requestInteraction resets it to 0 and treats
     * 1 as acceptance.
     */
    private var interactionResult = 0
    private var pendingRequest: ScriptArenaActor? = null

    override fun onInit() {
        actorState.add(this)
    }

    override fun beforeStart() {
        playPose(CatPose.SIT)
        // Runs after the queued sit pose, so handleEvent ignores every event until that point in
        // the queue.
        addCallback { active = true }
    }

    override fun onExit() {
        actorState.remove(this)
    }

    override fun doFinish() {
        super.doFinish()
        villageArena.cat.pose = CatPose.STAND
    }

    override fun onIdle() {
        if (!actorState.isPlaying("fishing")) {
            startIdle()
        } else if (actorState.isPlaying("fishing_sleep") && Clock.now() - villageArena.cat.getTailTrackTime() > 60000L) {
            // The Boolean from requestInteraction is ignored here, so a refused request queues
            // nothing on this tick.
            if (Random.nextFloat() < 0.5f) {
                requestInteraction()
            } else {
                runFishingSequence()
            }
        } else {
            addPlay("sit/default")
            addDelay(1000)
        }
    }

    override fun onEvent(e: Any?) {
        // Unchecked cast, so any event delivered here must be a SceneEvent.
        handleEvent(e as AnimationPlayer.SceneEvent)
    }

    fun handleEvent(e: AnimationPlayer.SceneEvent) {
        if (!active || busy) return
        if (e.type == "interaction_response") {
            interactionResult = e.code
            pendingRequest = e.source as ScriptArenaActor
        } else if (e.type == "fishing_success") {
            log("cat, event: ${e.type}")
            // Queued steps are dropped before the success animation is passed to onCommandReset
            // with reset-on-start set.
            commandProcessor.clearQueue()
            val cmd = PlayAnimationCommand("grandpa/fisher/fishing_success")
            cmd.setResetOnStart(true)
            onCommandReset(cmd)
        }
    }

    private fun runFishingSequence() {
        // busy and the tail track time change when this callback is reached in the queue, not when
        // the sequence is built; the new time restarts the 60 s wait in onIdle.
        addCallback {
            busy = true
            villageArena.cat.setTailTrackTime(Clock.now())
        }
        addPlay("grandpa/fisher/to_bucket")
        addPlay("grandpa/fisher/fishing_steal")
        addPlay("grandpa/fisher/eat_fish")
        addCallback {
            setActorDirection(DirectionUtils.opposite(actorDirection))
            villageArena.cat.pose = CatPose.STAND
            busy = false
        }
        val ctrl = DisableTurnsCommand(false)
        add(ctrl)
        playPose(CatPose.STAND)
        val turn = TurnActivity(actorDirection)
        turn.setInPlace(true)
        add(turn)
        playPose(CatPose.SIT)
    }

    private fun requestInteraction(): Boolean {
        // Reset first so a stale 1 from an earlier response cannot count as acceptance.
        interactionResult = 0
        actorState.play(AnimationPlayer.SceneEvent(
            "interaction_request", this, mask))
        return if (interactionResult == 1) {
            val fisher = checkNotNull(pendingRequest)
            addPlay("grandpa/fisher/to_bucket")
            addCallback { queueSuccessAction(fisher) }
            true
        } else false
    }

    private fun startIdle() {
        actorState.remove(this)
        playPose(CatPose.STAND)
        add(EndAction())
    }

    private fun queueSuccessAction(fisher: ScriptArenaActor) {
        interaction = FishingBustedSequence(this, fisher)
    }

    companion object
}
