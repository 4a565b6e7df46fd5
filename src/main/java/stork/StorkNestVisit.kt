/*
 * Runs a joint feeding scene between a stork (side A) and the nest (side B). The states run START,
 * then FOOD_IDLE repeated, FEED, IDLE repeated and FINISH. In each thinking pass a side clears its
 * queue and queues the animation for the current state. onCounterStep moves the state on, using
 * food-idle and idle counts drawn in the INIT step. Each clock tick may play a baby cry during
 * START, FOOD_IDLE and FEED. activate must run before deactivate, since ticker is set only there.
 */
package stork

import time.Ticker
import app.arena.ScriptArenaActor
import app.command.PlayAnimationCommand
import app.command.ClearCommand
import app.grandma.VillageActorBase
import time.units.AnimationNames
import time.Clock
import kotlin.random.Random

class StorkNestVisit(father: StorkActor, private val nest: ChicksNest) : VillageActorBase(father, nest) {
    private lateinit var ticker: Ticker
    /**
     * setState ignores repeats, so the animation index is re-rolled only on a real change.
     */
    private var state = VisitState.INIT

    enum class VisitState {
        INIT,
        START,
        FOOD_IDLE,
        FEED,
        IDLE,
        FINISH
    }

    private var foodIdleCount = 0

    private var idleCount = 0

    override fun deactivate() {
        // Needs activate to have run, because ticker is lateinit.
        ticker.onTick.remove(this::tick)
    }

    override fun activate() {
        prepareState(VisitState.START)
        ticker = nest.requireStage().renderer.clock
        ticker.onTick.add(this::tick)
    }

    private fun tick(time: Long) {
        playSound()
    }

    private var feedStarted = false

    private var nextSoundTime = 0L

    private var foodIdleIndex = 0
    private var idleIndex = 0

    private fun prepareState(newState: VisitState) {
        // Entering FOOD_IDLE or IDLE picks which animation variant both sides will play.
        if (newState == VisitState.FOOD_IDLE) foodIdleIndex = Random.nextInt(foodIdleAnims.size)
        if (newState == VisitState.IDLE) idleIndex = Random.nextInt(StorkActor.idleAnims.size)
    }

    private fun nextSoundDelay(): Long {
        // The delay depends on the state: FOOD_IDLE gives 100–500 ms from now, FEED 100–350 ms,
        // and any other state 100–900 ms.
        return Clock.now() + 100 + ((if (state == VisitState.FOOD_IDLE) 400 else if (state == VisitState.FEED) 250 else 800) * Random.nextFloat()).toLong()
    }

    private fun setState(newState: VisitState) {
        if (state == newState) return

        state = newState

        prepareState(state)
    }

    private fun placeAtNest(script: ScriptArenaActor) {
        val actor = script.actor
        actor.setWorldPosition(StorkArrival.nestPose.copy())
    }

    private fun onAnimEvent(name: String) {
        if (name == "feed_start") {
            feedStarted = true
        }
    }

    private fun playSound() {
        // Cries are throttled until the scheduled time passes.
        if (Clock.now() <= nextSoundTime) return
        when (state) {
            VisitState.INIT -> {
            }

            VisitState.START, VisitState.FOOD_IDLE, VisitState.FEED -> {
                // Once the nest's feed animation reports feed_start, cries stop for the rest of
                // FEED.
                if (state == VisitState.FEED && feedStarted) return
                scriptA.stateMachine.playSound(app.ids.Random.pick(babySoundNames) + ".ogg", volume = 0.2f)
                nextSoundTime = nextSoundDelay()
            }

            else -> {}
        }
    }

    override fun thinkingA(s: ScriptArenaActor) {
        require(s is StorkBase)
        setCounter(counter + 1)
        // Clearing first replaces any queued leftovers, so each pass plays only the current state.
        s.add(ClearCommand())
        when (state) {
            VisitState.INIT -> TODO()
            VisitState.START -> {
                s.addCallback { placeAtNest(s) }
                s.add(s.NestAnim(nest, "fly_in"))
            }

            VisitState.FOOD_IDLE -> s.addPlay(foodIdleAnims[foodIdleIndex])
            VisitState.FEED -> s.addPlay("feed")
            VisitState.IDLE -> s.addPlay(StorkActor.idleAnims[idleIndex])
            VisitState.FINISH -> {
                s.add(s.NestAnim(nest, "fly_out"))
                s.extractAI()
            }
        }
    }

    override fun thinkingB(s: ScriptArenaActor) {
        require(s is NestIdleLife)
        setCounter(counter + 1)
        s.add(ClearCommand())
        val stork = s
        when (state) {
            VisitState.INIT -> TODO()
            VisitState.START -> stork.addPlay("fly_in")
            VisitState.FOOD_IDLE -> stork.addPlay(foodIdleAnims[foodIdleIndex])
            // Only the nest's feed animation listens for feed_start, which silences cries.
            VisitState.FEED -> stork.add(PlayAnimationCommand(listOf("feed"), false, false).apply { setOnEvent { onAnimEvent(it) } })
            VisitState.IDLE -> stork.addPlay(StorkActor.idleAnims[idleIndex])
            VisitState.FINISH -> {
                stork.addPlay("fly_out")
                stork.extractAI()
            }
        }
    }

    override fun onCounterStep() {
        when (state) {
            VisitState.FINISH -> {}

            VisitState.INIT -> {
                // foodIdleCount is 0–2 and idleCount 0–3; e.g. 2 and 0 give START, FOOD_IDLE
                // twice, FEED, then FINISH.
                foodIdleCount = Random.nextInt(0, 3)
                idleCount = Random.nextInt(0, 4)
                setState(VisitState.START)
            }

            VisitState.START -> {
                if (foodIdleCount != 0) {
                    setState(VisitState.FOOD_IDLE)
                } else {
                    setState(VisitState.FEED)
                }
            }

            VisitState.FOOD_IDLE -> {
                // Each repeat picks a new variant; the count is decremented first, so 2 means two
                // FOOD_IDLE steps before FEED.
                foodIdleIndex = Random.nextInt(foodIdleAnims.size)
                if (--foodIdleCount == 0) {
                    setState(VisitState.FEED)
                }
            }

            VisitState.FEED -> {
                if (idleCount != 0) {
                    setState(VisitState.IDLE)
                } else {
                    setState(VisitState.FINISH)
                }
            }

            VisitState.IDLE -> {
                // Same for idles: a new variant each step, and FINISH once the count reaches zero.
                idleIndex = Random.nextInt(StorkActor.idleAnims.size)
                if (--idleCount == 0) {
                    setState(VisitState.FINISH)
                }
            }
        }
    }

    companion object {
        /**
         * Names of the baby cry sounds, played with .ogg appended.
         */
        private val babySoundNames = AnimationNames.buildNames("stork_baby_", 5, 1)

        private val foodIdleAnims = AnimationNames.buildNames("food_idle_", 2, 1)
    }

}
