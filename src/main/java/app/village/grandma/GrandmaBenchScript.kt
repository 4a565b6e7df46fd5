/*
 * Drives grandma sitting on the bench. onStart queues the start animation, registers the script as
 * a scene-event listener and asks to be notified when grandpa comes within 100. Each idle queues
 * another idle animation until elapsed time passes the wake limit; after that it queues the end
 * animation. Playing idle broadcasts an interaction request. handleEvent answers requests from
 * other scripts, and when grandpa's bench script accepts, it stores a random chat or sleep
 * interaction, which the next onIdle starts. While the start or idle animation plays, her head
 * turns toward tractors, barking dogs and road warnings.
 */
package app.village.grandma

import app.arena.AnimationPlayer
import app.arena.ArenaTarget
import app.arena.DuelScripts
import app.arena.ScriptArenaActor
import app.cat.CatGrandmaPet
import app.command.Command
import landscape.spine.AnimationParams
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

class GrandmaBenchScript : GrandmaScript("grandma_bench"), AnimationPlayer.EventListener {
    /**
     * Set once elapsedSeconds passes WAKE_TIME_LIMIT. From then on canRequestInteraction refuses,
     * and every onIdle queues "bench/end".
     */
    private var timeUp = false
    /**
     * Counts responses with code 1 from grandpa's bench script. Idle stops broadcasting requests
     * once this reaches 2.
     */
    private var interactionCount = 0
    /**
     * Animations for which isNonRotationAnim returns false. They are filled in init because the
     * list spreads wakeAnims from the companion.
     */
    private val anims: Array<String>
    /**
     * Lazy, so BenchActor's init, which reads arena and arenaActor, runs on the first access of
     * target and not during construction.
     */
    private val actorProvider = lazy { BenchActor() }

    override val target: ArenaTarget by actorProvider

    /**
     * Undoes onStart: removes the listener and stops the "grandma_bench" scene event by name.
     */
    override fun doFinish() {
        log("ScriptGrandmaBench.doFinish()")
        actorState.remove(this)
        actorState.stop("grandma_bench")
    }

    override fun onEvent(event: Any?) {
        (event as AnimationPlayer.SceneEvent).let(::handleEvent)
    }

    override fun requestFinish() {
        super.requestFinish()
        log("ScriptGrandmaBench.requestFinish()")
    }

    override fun onStart() {
        commandFactory.setEnabled(false)
        // Grandpa joins the neighbor list that BenchAction.update separates from grandma on every
        // frame.
        getNeighbors().add(arena.grandpa)
        add(BenchAction("bench/start"))
        // One listener on the arena's scene events; handleEvent acts on "appear", "disappear", "dog_bark",
        // "beware_road", "interaction_request" and "interaction_response".
        actorState.add(this)
        // When grandpa comes within 100, onApproached turns grandma's head toward him.
        this.addApproach(ScriptArenaActor.ApproachData("grandpa", dist = 100.0f))
        val event = AnimationPlayer.SceneEvent("grandma_bench", this)
        actorState.play(event)
    }

    override fun isNonRotationAnim(baseAnim: String): Boolean {
        // For example, "bench/idle" and "cat/pet_left" both give false. Any other name is left to
        // the base rule.
        val isNonRotationAnim = if (baseAnim in anims || baseAnim.startsWith("cat/pet")) false else super.isNonRotationAnim(baseAnim)
        return isNonRotationAnim
    }

    override fun getBlendTime(cur: String, next: String): Float {
        // Leaving "bench/end" uses a fixed 0.25 blend; all other transitions use the inherited
        // time.
        if (cur == "bench/end") {
            return 0.25f
        } else {
            return super.getBlendTime(cur, next)
        }
    }

    /**
     * Each instance plays one named animation on track 0 and advances that track and neighbor
     * separation on every update.
     */
    inner class BenchAction(private val actionName: String) : Command() {
        private val labelText = "action"
        override val name: String
            get() {
                return labelText
            }

        override fun start() {
            this@GrandmaBenchScript.tracker.playAnimation(0, AnimationParams(actionName))
            val anim = actionName
            // Only the idle action asks, and only while fewer than two interactions have been
            // accepted. The request carries this script's mask.
            if (anim == "bench/idle" && interactionCount < 2) {
                val benchEvent = AnimationPlayer.SceneEvent("interaction_request", this@GrandmaBenchScript, this@GrandmaBenchScript.mask)
                this@GrandmaBenchScript.actorState.play(benchEvent)
            }
        }

        override fun update(deltaTime: Float) {
            this@GrandmaBenchScript.separateNeighbors(deltaTime)
            updateTrack(0, deltaTime)
        }
    }

    /**
     * Says no while grandma is unspawned, after time is up, or while an interaction is already
     * pending. Dog and cat requests use this; grandpa's artist scene does not.
     */
    private fun canRequestInteraction(): Boolean {
        if ((!human.isSpawned || this.timeUp) || interaction != null) {
            return false
        }
        return true
    }

    private fun lookAtTarget(target: Actor) {
        val animNames = setOf("bench/start", "bench/idle")
        // Head tracking applies only during "bench/start" or "bench/idle" on track 0, so wake,
        // sleep and pet animations are left alone.
        if (animNames.contains(this.arenaActor.trackNames[0])) {
            this.human.setHeadVariation(VillageHuman.HeadMode.TARGET, target, 8000)
        }
    }

    /**
     * Pinned target at node 34, shifted to the x of grandma's seat on the bench and to z 65.
     */
    private inner class BenchActor : ArenaTarget() {
        override fun createRenderer(): Script {
            return this@GrandmaBenchScript
        }

        init {
            setNodeId(34)
            xOffset = this@GrandmaBenchScript.arena.benchController.getSeatX(this@GrandmaBenchScript.arenaActor)
            zOffset = 65.0f
            setDirection2(1)
            setPinned(true)
        }
    }

    companion object {
        /**
         * 10 seconds under MpLogger.rd, otherwise 180; onIdle compares it with elapsedSeconds.
         */
        private val WAKE_TIME_LIMIT = if (MpLogger.rd) 10.0f else 180.0f

        val wakeAnims = arrayOf("bench/wake_up_grandpa", "bench/wake_up_grandpa2", "bench/wake_up_grandpa3", "bench/wake_up_grandpa4")
    }

    init {
        anims = arrayOf("bench/start", "bench/end", "bench/idle", *wakeAnims, "monalisa/start", "monalisa/idle", "monalisa/reaction", "bench/sleep_start", "bench/sleep_idle", "bench/sleep_finish", "bench/pet_dog")
    }

    override fun onIdle() {
        // In debug builds an unspawned grandma throws. Otherwise the error is logged, she is
        // respawned and idle continues.
        if (human.isSpawned == false) {
            val e = IllegalStateException("Grandma is not spawned unexpectedly")
            if (DebugFlags.isDebug) {
                throw e
            } else {
                Log.error(e)
                spawn()
            }
        }
        // The interaction stored by handleEvent is started here unless already completed. It is
        // then dropped either way, so it gets one chance.
        interaction?.takeIf {
            it.completed == false
        }?.let {
            it.start()
        }
        interaction = null
        // Example: with the 180 limit and elapsedSeconds at 180.5, this call and every later one
        // queue "bench/end" and startScript in place of idle.
        if (elapsedSeconds > WAKE_TIME_LIMIT) timeUp = true
        if (timeUp) {
            val benchEnd = BenchAction("bench/end")
            add(benchEnd)
            this.startScript()
            return
        }
        add(BenchAction("bench/idle"))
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
                val appear = (event.source as ScriptArenaActor?) ?: throw IllegalStateException("Required value was null.")
                if (appear.arenaActor.name == "tractor") {
                    // The head follows the tractor until "disappear" below resets it, and only if
                    // she is still looking at that tractor.
                    this.human.setHeadVariation(VillageHuman.HeadMode.TARGET, appear.arenaActor)
                }
            }

            "beware_road", "dog_bark" -> {
                val target: Actor? = (event.source as ScriptArenaActor?)?.arenaActor
                lookAtTarget(target ?: throw IllegalStateException("Required value was null."))
            }

            "disappear" -> {
                val disappear = (event.source as ScriptArenaActor?) ?: throw IllegalStateException("Required value was null.")
                if (disappear.arenaActor.name == "tractor" && this.human.headTarget == disappear.arenaActor) {
                    this.human.setHeadVariation(VillageHuman.HeadMode.RANDOM)
                }
            }

            "interaction_request" -> {
                log("ScriptGrandmaBench, interaction-request...")
                val request = (event.source as ScriptArenaActor?) ?: throw IllegalStateException("Required value was null.")
                // Grandpa in his artist scene is always accepted with code 1, without checking
                // canRequestInteraction.
                if (request.arenaActor == this.arena.grandpa && this.arena.grandpa.getCurrentScript() is ArtistScene) {
                    log("ScriptGrandmaBench, interaction-request artist")
                    val response = AnimationPlayer.SceneEvent("interaction_response", this, 1)
                    actorState.play(response)
                } else if (request is HumanInteractionScene && request.human == Human.GRANDMA) {
                    log("ScriptGrandmaBench, interaction-request dog")
                    val response = AnimationPlayer.SceneEvent("interaction_response", this, if (this.canRequestInteraction()) 1 else 0)
                    actorState.play(response)
                } else {
                    // Requests from any other source get no response at all.
                    if (request !is CatGrandmaPet) {
                        return
                    }
                    log("ScriptGrandmaBench, interaction-request cat")
                    val response = AnimationPlayer.SceneEvent("interaction_response", this, if (this.canRequestInteraction()) 1 else 0)
                    actorState.play(response)
                }
            }

            "interaction_response" -> {
                val response = (event.source as ScriptArenaActor?) ?: throw IllegalStateException("Required value was null.")
                // Only an accepted response from grandpa's bench script counts. nextInt(2) gives
                // an even split between chat and sleep.
                if (response is GrandpaBench && event.code == 1) {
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
