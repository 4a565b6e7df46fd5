package app.village.grandma

import app.arena.AnimationPlayer
import app.arena.ArenaTarget
import app.arena.DuelScripts
import app.arena.ScriptArenaActor
import app.cat.CatGrandmaPet
import app.command.Command
import app.grandma.BenchChatInteraction
import app.grandma.BenchSleepTransition
import app.village.human.VillageHuman
import script.Script
import debug.DebugFlags
import grandpa.ArtistScene
import grandpa.GrandpaBench
import logging.Log
import rs.core.MpLogger
import rs.core.log
import rs.lib.mp.gl.actor.Actor
import village.Human
import village.dog.HumanInteractionScene

/**
 * Grandma sits on the bench and reacts to the events she subscribes to. She offers or accepts
 * interactions with grandpa, the dog or the cat until the wake limit passes, then plays the bench
 * end.
 */
class GrandmaBenchScript : GrandmaScript("grandma_bench"), AnimationPlayer.EventListener {
    private var timeUp = false
    private var interactionCount = 0
    private val anims: Array<String>
    private val actorProvider = lazy { BenchActor() }

    override val target: ArenaTarget by actorProvider

    override fun doFinish() {
        log("ScriptGrandmaBench.doFinish()")
        // Subscriptions and the sticky "grandma_bench" event posted in doStart are undone here, so
        // no listener survives the script.
        events.unsubscribe(this)
        events.removeEvent("grandma_bench")
    }

    override fun onEvent(event: Any) {
        (event as AnimationPlayer.SceneEvent).let(::handleEvent)
    }

    override fun requestFinish() {
        super.requestFinish()
        log("ScriptGrandmaBench.requestFinish()")
    }

    override fun onStart() {
        // Commands stay off while she sits, which keeps the bench sequence from being interrupted.
        commandFactory.setEnabled(false)
        neighbors.add(arena.grandpa)
        addAction(BenchAction("bench/start"))
        events.subscribe("appear", this)
        events.subscribe("disappear", this)
        events.subscribe("dog_bark", this)
        events.subscribe("beware_road", this)
        events.subscribe("interaction_request", this)
        events.subscribe("interaction_response", this)
        this.addApproach(ScriptArenaActor.ApproachData("grandpa", distance = 100.0f))
        // The event is sticky, so subscribers that register later still receive it until doFinish
        // removes it.
        val event = AnimationPlayer.SceneEvent("grandma_bench", this, isSticky = true)
        events.post(event)
    }

    override fun isNonRotationAnim(baseAnim: String): Boolean {
        // Bench animations and cat petting never count as non-rotation animations. Every other
        // name is left to the base rule.
        val isNonRotationAnim = if (baseAnim in anims || Z3.r_2.R(baseAnim, "cat/pet", false, 2, null)) false else super.isNonRotationAnim(baseAnim)
        return isNonRotationAnim
    }

    override fun getBlendTime(cur: String, next: String): Float {
        if (cur == "bench/end") {
            return 0.25f
        } else {
            return super.getBlendTime(cur, next)
        }
    }

    inner class BenchAction(private val actionName: String) : Command() {
        private val labelText = "action"
        override val label: String
            get() {
                return labelText
            }

        override fun onStart() {
            this@GrandmaBenchScript.tracker.setAnimation(0, actionName, false)
            val anim = actionName
            // An interaction request is posted on entering idle, and only while fewer than two
            // interactions have been accepted.
            if (anim == "bench/idle" && interactionCount < 2) {
                val benchEvent = AnimationPlayer.SceneEvent("interaction_request", this@GrandmaBenchScript, this@GrandmaBenchScript.mask)
                this@GrandmaBenchScript.events.post(benchEvent)
            }
        }

        override fun onUpdate(deltaTime: Float) {
            this@GrandmaBenchScript.tickHuman(deltaTime)
            updateTrack(0, deltaTime)
        }
    }

    private fun canRequestInteraction(): Boolean {
        // She accepts nothing when not spawned, after the time limit, or while an interaction is
        // already pending.
        if ((!human.isSpawned || this.timeUp) || interaction != null) {
            return false
        }
        return true
    }

    private fun lookAtTarget(target: Actor) {
        val animNames = E3.r_2.p("bench/start", "bench/idle")
        // The head only turns toward the target during the start or idle pose, so other bench
        // animations keep their head motion.
        if (animNames.contains(this.spine.animNames[0])) {
            this.villageHuman.setHeadVariation(VillageHuman.HeadMode.TARGET, target, 8000)
        }
    }

    private inner class BenchActor : ArenaTarget() {
        override fun createRenderer(): Script {
            return this@GrandmaBenchScript
        }

        init {
            setNodeId(34)
            // The seat X comes from the bench layout for this actor. The bench target is pinned at
            // Z offset 65 and faces direction 1.
            setXOffset(this@GrandmaBenchScript.arena.benchLayout.getSeatX(this@GrandmaBenchScript.arenaActor))
            setZOffset(65.0f)
            setDirection(1)
            setPinned(true)
        }
    }

    companion object {
        /**
         * The limit is 10 seconds when MpLogger.rd is set and 180 seconds otherwise.
         */
        private val WAKE_TIME_LIMIT = if (MpLogger.rd) 10.0f else 180.0f

        val wakeAnims = arrayOf("bench/wake_up_grandpa", "bench/wake_up_grandpa2", "bench/wake_up_grandpa3", "bench/wake_up_grandpa4")
    }

    init {
        anims = arrayOf("bench/start", "bench/end", "bench/idle", *wakeAnims, "monalisa/start", "monalisa/idle", "monalisa/reaction", "bench/sleep_start", "bench/sleep_idle", "bench/sleep_finish", "bench/pet_dog")
    }

    override fun onIdle() {
        // A missing spawn throws in debug builds. Otherwise it is logged and repaired by spawning,
        // so the bench loop can carry on.
        if (human.isSpawned == false) {
            val e = IllegalStateException("Grandma is not spawned unexpectedly")
            if (DebugFlags.enabled) {
                throw e
            } else {
                Log.error(e)
                human.spawn()
            }
        }
        // A pending interaction that has not completed is started once, and then always cleared.
        interaction?.takeIf {
            it.isCompleted == false
        }?.let {
            it.start()
        }
        interaction = null
        // Once set, timeUp is never reset, so every later idle ends the bench.
        if (elapsedSeconds > WAKE_TIME_LIMIT) timeUp = true
        if (timeUp) {
            val benchEnd = BenchAction("bench/end")
            addAction(benchEnd)
            this.startScript()
            return
        }
        addAction(BenchAction("bench/idle"))
    }

    override fun onApproached(data: ScriptArenaActor.ApproachData) {
        val actor = data.cachedActor ?: throw IllegalStateException("Required value was null.")
        if (actor.name == "grandpa") {
            lookAtTarget(actor)
        }
    }

    fun handleEvent(event: AnimationPlayer.SceneEvent) {
        log("===" + this.arenaActor.name + ".onEvent(" + event.type + ")")
        when (event.type) {
            "appear" -> {
                val appear = event.source ?: throw IllegalStateException("Required value was null.")
                if (appear.arenaActor.name == "tractor") {
                    this.villageHuman.setHeadVariation(VillageHuman.HeadMode.TARGET, appear.arenaActor)
                }
            }

            "beware_road", "dog_bark" -> {
                val target: Actor? = event.source?.arenaActor
                lookAtTarget(target ?: throw IllegalStateException("Required value was null."))
            }

            "disappear" -> {
                val disappear = event.source ?: throw IllegalStateException("Required value was null.")
                // The head resets only if it is still following the tractor that left, so another
                // target that replaced it is kept.
                if (disappear.arenaActor.name == "tractor" && this.villageHuman.headTarget == disappear.arenaActor) {
                    this.villageHuman.setHeadVariation(VillageHuman.HeadMode.RANDOM)
                }
            }

            "interaction_request" -> {
                log("ScriptGrandmaBench, interaction-request...")
                val request = event.source ?: throw IllegalStateException("Required value was null.")
                // Grandpa painting always gets value 1. Requests from dog and cat depend on
                // canRequestInteraction, and any other source gets no response.
                if (request.arenaActor == this.arena.grandpa && this.arena.grandpa.getCurrentScript() is ArtistScene) {
                    log("ScriptGrandmaBench, interaction-request artist")
                    val response = AnimationPlayer.SceneEvent("interaction_response", this, 1)
                    events.post(response)
                } else if (request is HumanInteractionScene && request.human == Human.GRANDMA) {
                    log("ScriptGrandmaBench, interaction-request dog")
                    val response = AnimationPlayer.SceneEvent("interaction_response", this, if (this.canRequestInteraction()) 1 else 0)
                    events.post(response)
                } else {
                    if (request !is CatGrandmaPet) {
                        return
                    }
                    log("ScriptGrandmaBench, interaction-request cat")
                    val response = AnimationPlayer.SceneEvent("interaction_response", this, if (this.canRequestInteraction()) 1 else 0)
                    events.post(response)
                }
            }

            "interaction_response" -> {
                val response = event.source ?: throw IllegalStateException("Required value was null.")
                // The count rises only for a positive answer from GrandpaBench. The next
                // interaction is chat or sleep with equal odds.
                if (response is GrandpaBench && event.value == 1) {
                    ++interactionCount
                    if (idGenerator.nextInt(2) == 0) {
                        this.interaction = BenchChatInteraction(response, this, DuelScripts.StartMode.BOTH)
                    } else {
                        this.interaction = BenchSleepTransition(response, this, DuelScripts.StartMode.BOTH)
                    }
                }
            }
        }
    }
}
