/*
 * Runs a scripted scene of the grandpa character on a bench in one of four modes chosen by the
 * constructor value: idle, guitar, listen or read. onStart sits him down, queues the mode's start
 * action and registers the scene as an event listener. onIdle refills the command queue with
 * mode-specific batches until a time limit passes, then queues a finish action, a get-up and the
 * exit. The inner command classes drive animation track 0 and sounds, and share the musicPlayer
 * handle and bookFallen flag with the scene. Scene events from other actors steer head tracking,
 * wake him from sleep and answer interaction requests.
 */
package grandpa

import landscape.spine.AnimationParams
import actor.command.CommandGo
import actor.command.WaitDoorCommand
import app.arena.AnimationPlayer
import app.arena.ArenaTarget
import app.arena.EndAction
import app.arena.ScriptArenaActor
import app.arena.ScriptArenaActor.ApproachData
import app.command.Command
import app.command.PlayAnimationCommand
import app.village.human.VillageHuman
import village.Human
import village.dog.HumanInteractionScene
import time.units.AnimationNames
import sound.AudioHandle
import script.Script
import random.RandomSource
import random.RandomUtil as RandomHolder
import geometry.Point2
import kotlin.random.nextInt
import rs.lib.mp.gl.actor.Actor

class GrandpaBench(private val mode: Int) : ActorSceneBase("grandpa_bench"), AnimationPlayer.EventListener {
    /**
     * Looping music handle, created by the first guitar or balalayka loop action; paused, panned
     * and stopped by the scene's pause, tick, finish and reset paths.
     */
    private var musicPlayer: AudioHandle? = null
    private var isDone = false
    /**
     * Starts true so no book_fall event fires until a BookFearEntry has started and cleared it.
     */
    private var bookFallen = true
    /**
     * Lazy so BenchState, whose init reads actor.worldX, is built only when target is first read.
     */
    private val behavior by lazy { createBehavior() }
    private fun playSleepSequence() {
        add(ActionEntry("bench/bench_sleep_start"))
        val loops = idGenerator.nextInt(8..12)
        // The range is inclusive, so a draw of 8 queues nine SnoreEntry commands and a draw of 12
        // queues thirteen.
        for (i in 0..loops) {
          add(SnoreEntry())
        }
        add(ActionEntry("bench/bench_sleep_finish"))
    }

    private fun isSleeping(): Boolean {
      val command = commandProcessor.getCurrent()
      // && binds tighter than ||, so this is true for a current ActionEntry running sleep start,
      // or for any SnoreEntry.
      return command is ActionEntry && command.actionName == "bench/bench_sleep_start" || command is SnoreEntry
    }

    /**
     * Only the idle mode may accept the dog's interaction, and only before the exit sequence and
     * while no interaction is running.
     */
    private fun canIdle(): Boolean = mode == MODE_IDLE && !isDone && interaction == null
    override fun isReady(): Boolean = worldContext.isValid
    /**
     * Animations listed in nonIdleAnims are reported as rotating; every other name is left to the
     * base class.
     */
    override fun isNonRotationAnim(baseAnim: String): Boolean = when {
        nonIdleAnims.contains(baseAnim) -> false
        else -> super.isNonRotationAnim(baseAnim)
    }

    override val target: ArenaTarget get() = behavior
    override fun onIdle() {
      // Listen mode ends after 30 seconds, every other mode after 180; isDone is never reset, so
      // once the limit passes, the next onIdle always queues the exit.
      val maxTime = if (mode == MODE_LISTEN) 30f else 180f
      if (elapsedSeconds > maxTime) isDone = true
      if (isDone) {
        when (mode) {
            // Each mode closes with its own finish animation before the shared get-up and
            // walk-away steps.
            MODE_IDLE -> add(ActionEntry("bench/bench_sleep_finish"))
            MODE_GUITAR -> add(ActionEntry("guitar/guitar_finish"))
            MODE_LISTEN -> add(ActionEntry("balalayika/balalayka_finish"))
            MODE_READ -> add(ActionEntry("reading/book_finish"))
        }

        add(GetUpEntry())
        add(CommandGo(2))
        add(WaitDoorCommand())
        add(getCommandState())
        add(EndAction())
        return
      }

        when (mode) {
            MODE_IDLE -> {
                val rand = RandomSource
                // Probabilities per call: 0.2 sleep, 0.8 × 0.8 = 0.64 a random bench idle, and 0.8
                // × 0.2 = 0.16 the apple idle.
                if (rand.nextFloat() < 0.2f) {
                    playSleepSequence()
                    return
                }

                val anim = if (rand.nextFloat() < 0.8f) RandomHolder.pick(
                    benchIdleAnims,
                ) else "bench/bench_idle_apple"
                add(ActionEntry(anim))
            }

            MODE_GUITAR -> {
                // The guitar variant is drawn once per batch, and that one animation is repeated
                // three to six times.
                val anim = if (RandomSource
                        .nextFloat() < 0.5
                ) "guitar/guitar" else "guitar/guitar2"
                val loops = idGenerator.nextInt(2..5)
                for (i in 0..loops) {
                  add(ActionEntry(anim))
                }
            }

            MODE_LISTEN -> {
                val loops = idGenerator.nextInt(2..5)
                for (i in 0..loops) {
                  add(ActionEntry("balalayika/balalayka"))
                }
            }

            MODE_READ -> {
                // Eight to eleven iterations; each queues book_idle and a leaf-through, then a
                // 0–15 draw adds fear on 0 (1/16), surprise on 1 or 2 (2/16), an extra
                // leaf_through on 3 or 4 (2/16), and nothing otherwise (11/16).
                val loops = idGenerator.nextInt(7..10)
                for (i in 0..loops) {
                  add(ActionEntry("reading/book_idle"))
                  add(BookLeafThroughEntry())
              when (idGenerator.nextInt(16)) {
                    0 -> add(BookFearEntry())
                    1, 2 -> add(BookSurpriseEntry())
                    3, 4 -> add(ActionEntry("reading/leaf_through"))
                    else -> {}
                }
                }
            }
        }
    }

    /**
     * A road warning or dog bark wakes him toward the event's source actor; each branch needs the
     * source to be a ScriptArenaActor, since a null source fails checkNotNull and a source of
     * another type fails the cast.
     */
    fun handleEvent(event: AnimationPlayer.SceneEvent) {
        when (event.type) {
        "appear" -> {
            val target = checkNotNull(event.source as ScriptArenaActor?)
            // Only the tractor draws his gaze when it appears.
            if (target.actor.name == "tractor") {
                human.setHeadVariation(VillageHuman.HeadMode.TARGET, target.actor)
            }
        }

        "disappear" -> {
            val target = checkNotNull(event.source as ScriptArenaActor?)
            // The head is released only if it still follows this tractor, so a newer head target
            // set by other code is kept.
            if (target.actor.name == "tractor" && human.headTarget == target.actor) {
                human.setHeadVariation(VillageHuman.HeadMode.RANDOM)
            }
        }

        "beware_road", "dog_bark" -> wakeUpFor(checkNotNull((event.source as ScriptArenaActor?)?.actor))
        "interaction_request" -> {
        // Replies with an interaction_response event whose value 1 accepts and 0 declines;
        // requesters other than grandma and the grandpa-bound dog get no reply.
        val target = checkNotNull(event.source as ScriptArenaActor?)
        when {
        // Grandma is accepted only while she is not busy and grandpa is asleep.
        target.actor == arena.grandma -> actorState.play(
            AnimationPlayer.SceneEvent(
                "interaction_response",
                this,
                if (!arena.grandma.isBusy() && isSleeping()) 1 else 0
            )
        )

        // The dog is accepted only when its scene targets Human.GRANDPA and canIdle holds.
        target.actor == arena.dog && target is HumanInteractionScene
          && (target as HumanInteractionScene).human == Human.GRANDPA ->
        actorState.play(
          AnimationPlayer.SceneEvent(
            "interaction_response", this, if (canIdle()) 1 else 0
          )
        )

        else -> {}
        }
        }
      }
    }

    companion object {
        private const val MODE_IDLE = 0
        private const val MODE_GUITAR = 1
        private const val MODE_LISTEN = 2
        private const val MODE_READ = 3
        /**
         * Public; also spread into nonIdleAnims, so the sleep reactions count as rotating
         * animations.
         */
        val sleepReactionAnims = arrayOf(
            "bench/bench_sleep_reaction",
            "bench/bench_sleep_reaction2",
            "bench/bench_sleep_reaction3",
            "bench/bench_sleep_reaction4",
        )
        private val benchIdleAnims = AnimationNames.buildNames("bench/bench_idle_", 3, 1)
        private val idleAnims = arrayOf(
            "bench/bench_sit",
            benchIdleAnims[0],
            benchIdleAnims[1],
            benchIdleAnims[2],
            "bench/bench_idle_apple",
            "bench/bench_idle_feed_chicken",
            "bench/bench_sleep",
            "balalayika/balalayka",
            "guitar/guitar",
            "guitar/guitar2",
            "reading/book_idle",
            "reading/reaction_fear",
            "reading/reaction_surprise",

            )
        /**
         * Consulted by isNonRotationAnim; names listed here return false there.
         */
        private val nonIdleAnims = arrayOf(
            "bench/bench_sleep_start",
            "bench/bench_sleep_finish",
            "bench/bench_sleep",
            "reading/book_idle",
            "reading/reaction_fear",
            "reading/reaction_surprise",
            "reading/reaction_thought",
            *sleepReactionAnims,
        )
    }

    override fun getBlendTime(cur: String, next: String): Float {
    // Sitting repeated onto itself blends in 0.1 s, while the apple idle cuts in with no blend.
    if (cur == next && cur == "bench/bench_sit") return 0.1f
    if (next == "bench/bench_idle_apple") return 0f
    return super.getBlendTime(cur, next)
    }

    private fun wakeUpFor(actor: Actor) {
      // Acts only while track 0 plays sleep start or sleep; clearing the queue drops any remaining
      // snores before the wake-up finish and three calm idles.
      if (arenaActor.trackNames[0] in listOf("bench/bench_sleep_start", "bench/bench_sleep")) {
        val human = this.human
        human.setHeadVariation(VillageHuman.HeadMode.TARGET, actor, 8000)
        commandProcessor.clearQueue()
        add(ActionEntry("bench/bench_sleep_finish"))
        add(ActionEntry(benchIdleAnims[0]))
        add(ActionEntry(benchIdleAnims[0]))
        add(ActionEntry(benchIdleAnims[0]))
      }
    }

    override fun onApproached(data: ApproachData) {
        // Fired by the grandma approach registered in onStart at distance 100; no other approached
        // actor wakes him.
        val approached = checkNotNull(data.cachedActor)
        if (approached.name == "grandma") {
            wakeUpFor(approached)
        }
    }

    override fun onReset() {
      // Stops the music before the base reset, then ends the scene's music_play and grandpa_bench
      // events and removes this listener.
      musicPlayer?.stop()
      super.onReset()
      actorState.stop("music_play")
      actorState.stop("grandpa_bench")
      actorState.remove(this)
    }

    override fun onPausedChanged(paused: Boolean) {
      // Pausing the scene pauses the music loop; resuming restarts it.
      musicPlayer?.setPlaying(!paused)
    }

    override fun onEvent(e: Any?) {
        handleEvent(e as AnimationPlayer.SceneEvent)
    }

    override fun onStart() {
      commandFactory.setEnabled(false)
      getNeighbors() += arena.grandma
      setActorDirection(1)
      // With flag 1 set the sit and start entries are skipped and the scene begins straight from
      // onIdle's batches.
      if (!hasFlag(1)) {
        add(SitEntry())
        when (mode) {
            MODE_GUITAR -> add(ActionEntry("guitar/guitar_start"))
            MODE_LISTEN -> add(ActionEntry("balalayika/balalayka_start"))
            MODE_READ -> add(ActionEntry("reading/book_start"))
        }
      }

      val eventBus = actorState
      eventBus.add(this)
      eventBus.add(this)
      eventBus.add(this)
      eventBus.add(this)
      eventBus.add(this)
      addApproach(ApproachData("grandma", dist = 100f))
      // Announces the scene under the name grandpa_bench with this as source; onReset stops the
      // same event.
      eventBus.play(AnimationPlayer.SceneEvent("grandpa_bench", this, 0, true))
    }

    override fun onTick(dt: Long) {
        // Re-applies pan and volume every tick so the music follows the actor's position.
        musicPlayer?.let { stateMachine.applyPanAndVolume(it, 2f) }
    }

    override fun findRotationAnim(walkAnim: String, detailed: Boolean): String? {
        // While seated, a detailed request gets rotation/0 and a plain one gets no rotation.
        if (walkAnim == "bench/bench_sit") return if (detailed) "rotation/0" else null
        return super.findRotationAnim(walkAnim, detailed)
    }

    inner class GetUpEntry : Command() {
        private val label = "getup"

      override fun start() {
        // Plays the sit animation in reverse, without queueing, to stand him up.
        tracker.playAnimation(0, AnimationParams("bench/bench_sit", false, queue = false, isReverse = true))
      }

        override val name: String get() = label
      override fun update(dt: Float) {
        updateTrack(0, dt)
        applySpeed(dt)
      }
    }

    inner class SitEntry : Command() {
        private val label = "sit"

        override fun start() {
            tracker.playNamed(0, "bench/bench_sit", false)
        }

        override val name: String get() = label

        override fun update(dt: Float) {
            updateTrack(0, dt)
            applySpeed(dt)
        }
    }

    inner class BookFearEntry : Command() {
        private val label = "bookFear"

        override fun start() {
            // Rearms the one-shot flag; update raises book_fall once track 0 passes 121/30 ≈ 4.03
            // s, then sets it back so the event does not repeat.
            bookFallen = false
            tracker.playNamed(0, "reading/reaction_fear", false)
        }

        override val name: String get() = label

        override fun update(dt: Float) {
            val track = arenaActor.trackAt(0)
            // frame 121 at 30 fps
            if (!bookFallen && track != null && track.trackTime >= 121 / 30f) {
                bookFallen = true
                actorState.play(AnimationPlayer.SceneEvent("book_fall", this@GrandpaBench))
            }
            updateTrack(0, dt)
        }
    }

    inner class BookSurpriseEntry : Command() {
        private val label = "bookSurprise"

        override fun start() {
            // Picks one of two voice lines at random and plays it from the ru folder as the
            // surprise animation starts.
            val soundName = RandomHolder.pick(arrayOf("nu_i_nu", "yo_mayo"))
            stateMachine.playSound("ru/$soundName.ogg", false, 3f)
            tracker.playNamed(0, "reading/reaction_surprise", false)
        }

        override val name: String get() = label

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }
    }

    inner class BookLeafThroughEntry : Command() {
        private val label = "bookLeafThrough"

        override fun start() {
            val random = RandomHolder.pick(arrayOf("leaf_through1"))
            // The page sound is delayed by 1200 so it lands after the animation has begun.
            stateMachine.playSoundPathAfter(1200L, "$random.ogg")
            tracker.playNamed(0, "reading/leaf_through", false)
        }

        override val name: String get() = label

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }
    }

    inner class SnoreEntry : PlayAnimationCommand("bench/bench_sleep") {
        private val label = "bench/bench_sleep"

        override val name: String get() = label

        override fun start() {
            // The snore sound starts first; the base start then plays the sleep animation.
            stateMachine.playSound("snore.ogg", false, 2f)
            super.start()
        }
    }
      inner class ActionEntry(val actionName: String) : Command() {
        private val label = "action($actionName)"

        override fun start() {
            // Start actions announce music_play; loop actions create the music handle only while
            // it is null; finish actions end the event and stop the handle.
            if (actionName == "balalayika/balalayka_start" || actionName == "guitar/guitar_start") {
                actorState.play(AnimationPlayer.SceneEvent("music_play", this@GrandpaBench, 0, true))
            }

            when {
              musicPlayer == null && (actionName == "guitar/guitar" || actionName == "guitar/guitar2") -> {
                musicPlayer = stateMachine.playSound("village_guitar_loop.ogg", true, 2f)
              }

              musicPlayer == null && actionName == "balalayika/balalayka" -> {
                musicPlayer = stateMachine.playSound("balalaika.ogg", true, 2f)
              }

              actionName == "guitar/guitar_finish" || actionName == "balalayika/balalayka_finish" -> {
                actorState.stop("music_play")
                musicPlayer?.stop()
              }
            }

            // Mix duration 0 makes each queued action cut in without crossfade.
            tracker.playAnimation(0, AnimationParams(actionName, false, mixDuration = 0f))
        }

        override val name: String get() = label

        override fun update(dt: Float) {
            updateTrack(0, dt)
            applySpeed(dt)
        }

    }

    private fun createBehavior() = BenchState()

    private inner class BenchState : ArenaTarget() {
        init {
            setNodeId(34)
            // Pins the target at the actor's current x with a fixed y of 65 on node 34.
            setOffset(Point2(actor.worldX, 65f))
            setDirection2(1)
            setPinned(true)
        }
      // The scene itself serves as this target's renderer.
      override fun createRenderer(): Script = this@GrandpaBench
    }
}
