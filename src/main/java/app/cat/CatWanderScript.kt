/*
 * Main wandering loop for a cat. On each idle tick it places the cat if needed, then tries in
 * order: a scripted target (a gift, the bench or the tree spot), a winter snow scene, a butterfly
 * hunt, a swing, a UFO abduction, and finally a walk toward a fallback target, possibly stopping
 * at an interaction point on the way. checkActivity lets grandma's play and knit activities take
 * over the cat: it freezes the command processor and queues callbacks that start the activity
 * scripts. The script adds itself to actorState on start and removes itself on finish.
 */
package app.cat

import animal.CatPose
import animal.GoTargetScript
import animal.LevelTarget
import animal.StopTargetChooser
import app.abduction.Ufo
import app.arena.ActivityResult
import app.arena.AnimationPlayer
import app.arena.ArenaLevel
import app.arena.ArenaTarget
import app.arena.ScriptArenaActor
import app.command.ActorTaskWrapper
import app.grandma.CatFightScene
import app.grandma.CatPlayScene
import app.grandma.KnittingActivity
import app.walk.LevelLookup
import kotlin.random.Random
import logging.Log
import rs.core.MpLogger
import rs.core.p
import script.Script
import time.Clock
import debug.DebugFlags
import util.DirectionUtils
import village.RandomWalkTarget
import village.SeasonChecks

class CatWanderScript(initialCat: Cat? = null) : CatScript("CatWander"), AnimationPlayer.EventListener {
    /**
     * Fallback target kept between idle ticks. It is cleared when a walk to it is queued directly
     * or when a scripted target wins, and it must be null whenever walkToTarget runs.
     */
    private var walkTarget: ArenaTarget? = null
    /**
     * True from beginActivity until the endActivity callback runs; while it is set, isBlocking
     * returns true without moving the cat.
     */
    private var scriptRunning = false
    /**
     * Looks for an interaction point to stop at on the way to a chosen target.
     */
    private val interactionHandler = StopTargetChooser(this)


    init {
        needsInit = false
        // Only a non-null cat replaces the actor; otherwise the inherited actor stays.
        if (initialCat != null) {
            actor = initialCat
        }
    }

    /** Marks the script as playing (resumed) before it is run. */
    fun markResumed() {
        setPlay(true)
    }

    override fun doFinish() {
        actorState.remove(this)
    }

    override fun onStart() {
        actorState.add(this)
    }

    /**
     * Sets up a two-cat fight scene. This script walks its own cat to the first spawn. The second
     * cat is placed on the scene's bounds facing the opposite way, given the black skin,
     * activated, and given its own script toward the second spawn.
     */
    private fun startCatFight(it: Any?) {
        getCat2().releaseResources()
        // A fight cut short (its first cat taken off) leaves the second cat in it; it enters this one at its spot.
        getCat2().clearActivity()
        // A fight whose first cat left by the exit leaves the cat's own fight finished (its id kept): the cat starts this one afresh.
        cat.clearActivity()
        val scene = CatFightScene(cat, getCat2())
        // Flag 1 makes the own cat active and sitting first, and the same flag makes the second
        // cat's script skip its check.
        val hasFlag = this.hasFlag(1)
        if (hasFlag) {
            cat.activate()
            cat.pose = CatPose.SIT
        }
        getCat2().goingActivity = "cat_fight"
        // In this logging mode, a second cat whose activity already equals the one it is heading
        // to counts as broken state.
        if (MpLogger.rd) {
            if (getCat2().activity == getCat2().goingActivity) {
                throw IllegalStateException("cat2 activity state broken")
            }
        }
        // Commands still waiting in the queue are only logged, not cleared.
        if (!this.commandProcessor.isQueueEmpty()) {
            Log.error(IllegalStateException("no commands must be on stack here"))
        }
        cat.activity = "cat_fight"
        add(GoTargetScript(scene.FirstCatSpawn()))
        getCat2().levelId = scene.firstCatBounds
        getCat2().direction = DirectionUtils.opposite(scene.direction)
        getCat2().faceDefaultDirectionX()
        getCat2().skin = "black"
        getCat2().activate()
        val secondCat = getCat2()
        val fightScript = GoTargetScript(scene.SecondCatSpawn())
        fightScript.firstAnimation = secondAnimation
        fightScript.skipCheck = hasFlag
        secondCat.runScript(fightScript)
    }

    /**
     * Queues the async load of the second cat; the fight starts in the callback after that load
     * task.
     */
    fun startSitDown() {
        add(ActorTaskWrapper(getCat2().loadAsync()))
        addCallback { startCatFight(it) }
    }

    private fun walkToTarget() {
        // Picks a random level and keeps the current direction, reversing it with chance 0.1. The
        // walk happens off screen, and onWalkArrived runs on arrival.
        val levelId = arenaMap.levels.random(Random).levelId
        var direction = animal.direction
        if (Random.nextFloat() < 0.1f) {
            direction = DirectionUtils.opposite(animal.direction)
        }
        if (walkTarget != null) {
            throw IllegalStateException("walkTarget is $walkTarget")
        }
        addOffscreenWalking(levelId, direction) { onWalkArrived() }
    }

    private fun onWalkArrived() {
        maybeSpawnBackyardEvent()
    }

    /**
     * Callback queued by checkActivity. It lifts the freeze and makes commands interruptible
     * again, puts a hidden cat onto the bench facing direction 2, unpauses, and then queues the
     * knit script with the activity id as its first animation.
     */
    private fun startKnitting(interaction: KnittingActivity, activityId: String){
        commandProcessor.setFrozen(false)
        commandProcessor.setInterruptible(true)
        if (!cat.isVisible) {
            cat.levelId = LevelLookup.AreaType.BENCH
            cat.direction = 2
            cat.faceDefaultDirectionX()
            cat.isVisible = true
        }
        DebugFlags.paused.value = false
        // Leftover commands are logged by name, and the cat's activity is cleared before the knit
        // script is queued.
        if (!commandProcessor.isQueueEmpty()) {
            val commandNames = commandProcessor.getCommandQueue().map { it.name }
            val log = Log
            log.putString("commands", commandNames.joinToString(", "))
            log.error(IllegalStateException("CommandProcessor is not empty"))

            cat.clearActivity()
        }
        val script = GoTargetScript(interaction.KnitAction())
        script.firstAnimation = activityId
        this.addScript(script)
    }

    /**
     * Callback for the grandma play activity. checkActivity accepts it only while the cat is on
     * the tree level, and the check here restates that.
     */
    private fun startTreePlay(interaction: CatPlayScene, activityId: String) {
        commandProcessor.setFrozen(false)
        check(cat.levelId == LevelLookup.AreaType.TREE)
        val script = GoTargetScript(interaction.CatPlayTask())
        script.firstAnimation = activityId
        this.addScript(script)
    }

    /**
     * Loads the UFO, hides the cat in the callback after the load, then adds the abduction
     * factory.
     */
    fun startUfoAbduction() {
        add(ActorTaskWrapper(getUfoAbductionState().loadAsync()))
        addCallback { hideCat(it) }
        add(CatUfoAbduction.CatUfoAbductionFactory())
    }

    /**
     * Runs after an interaction stop finishes. Cancelled or aborted scripts are ignored. Otherwise
     * the fight with the second cat starts with chance 0.1, and a chill script is added in every
     * other case.
     */
    private fun onCommandFinished(it: Script) {
        if (it.isCancelled || it.isAborted()) {
            return
        }
        if (Random.nextFloat() < 0.1f) {
            startSitDown()
        } else {
            addScript(CatChillScript())
        }
    }

    private fun getCat2(): Cat = villageArena.cat2


    private fun hideCat(it: Any?) {
        cat.hide()
    }

    private fun resumeIdle(it: Any?) {
        idleStep()
    }

    /**
     * Marks an activity as running until the endActivity callback queued here runs; the caller
     * queues its own start callback after this one.
     */
    private fun beginActivity() {
        finishScript()
        scriptRunning = true
        addCallback { endActivity(it) }
    }

    private fun endActivity(it: Any?) {
        scriptRunning = false
    }

    fun resumeAfterCommands() {
        this.addCallback { resumeIdle(it) }
    }

    fun maybeSpawnBackyardEvent() {
        if (currentLevelId == LevelLookup.AreaType.BACKYARD) {
            if (Random.nextFloat() < 0.1f) {
                addScript(GoTargetScript(CatInBoots.Factory(cat.direction)))
            }
        }
    }

    fun getUfoAbductionState(): Ufo {
        return villageArena.ufo
    }


    /**
     * Checks run in order. First, a filled bowl is returned while milk_bowl plays, if the bowl is
     * free. Next, while grandma_bench plays, the bench is returned once more than
     * Random.nextInt(10, 100) * 1000 Clock units have passed since the last bench time. Last, an
     * unfilled bowl is returned once 30000–59000 units have passed since the last milk. Example:
     * with 45000 units since the last milk, a draw of 40 returns the bowl and a draw of 50 returns
     * null.
     */
    private fun pickSpecialTarget(): LevelTarget? {
        val milkBowl = villageArena.touchHandler
        if (actorState.isPlaying("milk_bowl")) {
            if (milkBowl.isFilled) {
                val target = MilkBowlTarget(villageArena)
                if (target.isAvailable()) return target
            }
        }

        if (actorState.isPlaying("grandma_bench")) {
            if (Clock.now() - villageArena.cat.getLastBenchTime() > Random.nextInt(10, 100) * 1000L) {
                return BenchTarget(this)
            }
        }
        if (actorState.isPlaying("milk_bowl") && !milkBowl.isFilled) {
            if (Clock.now() - villageArena.cat.getLastMilkTime() > Random.nextInt(30, 60) * 1000L) {
                return MilkBowlTarget(villageArena)
            }
        }
        return null
    }

    /**
     * A gift waiting for this actor comes first. On the bench level the result comes only from
     * pickSpecialTarget. On the tree level the fishing spot is returned when available. On any
     * other level the result is null.
     */
    private fun chooseTarget(): ArenaTarget? {
        val arrivedGift = villageArena.fireflies.findGiftForAnimal(actor.name)
        if (arrivedGift != null) {
            return CatUnwrapGift.UnwrapGiftAction(cat, arrivedGift)
        }
        if (currentLevelId == LevelLookup.AreaType.BENCH) {
            return pickSpecialTarget()
        }
        if (currentLevelId == LevelLookup.AreaType.TREE) {
            val target = TreeTarget(this)
            if (target.isAvailable()) {
                return target
            }
        }

        return null
    }

    /**
     * Tries the most specific target first and falls back to a random walk, so the result is never
     * null.
     */
    private fun chooseFallbackTarget(): ArenaTarget {
        var target: ArenaTarget
        if (cat.levelId == LevelLookup.AreaType.BACKYARD) {
            target = BackyardWalk.BackyardTarget(villageArena)
            // Positive when the target lies ahead in the facing direction. Example: target x 300
            // and cat x 100 give 200, which becomes -200 when the direction's sign is -1, so the
            // target is skipped.
            val dx = (target.x - cat.worldX) * DirectionUtils.sign(cat.direction)
            if (dx > 0 && Random.nextFloat() < 0.2f) {
                return target
            }
        }

        if (cat.levelId == LevelLookup.AreaType.TREE) {
            target = TreeShakeTarget(this)
            // The tree shake spot is offered only while tree_shake isn't playing, with chance 0.2,
            // and only once the actor is past it.
            if (!actorState.isPlaying("tree_shake")) {
                if (Random.nextFloat() < 0.2f && target.isPastTarget(arenaActor)) {
                    return target
                }
            }
        }

        if (Random.nextFloat() < 0.5f) {
            val nearest = findNearestVariant()
            if (nearest != null) {
                return nearest
            }
        }

        return RandomWalkTarget()
    }

    /**
     * Loads the render context if needed, then shows the animal on a random level with a random
     * direction. The level is then overridden to the bench when an attached bowl is filled or
     * grandma_bench plays; otherwise, while fishing plays, the animal goes to the tree level
     * facing direction 2.
     */
    fun placeCatOnStart() {
        if (!animal.isLoaded) {
            resolveRenderContext()
        }
        animal.isVisible = true
        animal.direction = DirectionUtils.randomDirection()
        animal.levelId = arenaMap.levels.random(Random).levelId

        val milkBowl = villageArena.touchHandler
        if (milkBowl.isBowlAttached && milkBowl.isFilled || actorState.isPlaying("grandma_bench")) {
            animal.levelId = LevelLookup.AreaType.BENCH
        } else if (actorState.isPlaying("fishing")) {
            animal.direction = 2
            animal.levelId = LevelLookup.AreaType.TREE
        }
        animal.faceDefaultDirectionX()
    }

    /**
     * Half the time it only moves the animal to a random level; otherwise it places the animal as
     * at start and may spawn the backyard event.
     */
    private fun idleStep() {
        if (Random.nextFloat() < 0.5f) {
            animal.levelId = arenaMap.levels.random(Random).levelId
            animal.faceDefaultDirectionX()
        } else {
            placeCatOnStart()
            maybeSpawnBackyardEvent()
        }
    }

    /**
     * A cat that already has an activity rejects every request. An accepted activity sets
     * cat.activity, freezes the command processor and defers the real start to a callback; any
     * other activity passes.
     */
    override fun checkActivity(activityId: String): ActivityResult {
        if (cat.hasActivity()) {
            return ActivityResult.REJECT
        }

        if (activityId == "cat_play_grandma") {
            if (cat.levelId == LevelLookup.AreaType.TREE) {
                val grandma = villageArena.grandma
                val interaction = grandma.getActiveInteraction() as CatPlayScene
                cat.activity = activityId
                beginActivity()
                addCallback { startTreePlay(interaction, activityId) }
                commandProcessor.setFrozen(true)
                return ActivityResult.ACCEPT
            }
        }

        if (activityId == "activity_knit") {
            // Knitting is accepted on the bench or for a hidden cat. The game stays paused and
            // commands stay non-interruptible until startKnitting runs.
            if (cat.levelId == LevelLookup.AreaType.BENCH || !cat.isVisible) {
                val levelId = cat.levelId
                val visible = cat.isVisible
                p("cat before play knit, cat.levelId=$levelId, cat.isVisible=$visible")
                DebugFlags.paused.value = true

                val grandma = villageArena.grandma
                val interaction = grandma.getActiveInteraction() as KnittingActivity
                cat.activity = activityId
                beginActivity()
                addCallback { startKnitting(interaction, activityId) }
                commandProcessor.setFrozen(true)
                commandProcessor.setInterruptible(false)
                return ActivityResult.ACCEPT
            }
        }
        return ActivityResult.PASS
    }

    /**
     * Unless an activity is running, it hides the animal, drops the kept target and starts an
     * off-screen walk. It returns true in both cases.
     */
    override fun isBlocking(): Boolean {
        if (scriptRunning) {
            return true
        }
        animal.isVisible = false
        walkTarget = null
        walkToTarget()

        return true
    }

    fun handleBewareRoad(event: AnimationPlayer.SceneEvent) {
        if (debug || arenaActor.verbose) {
            p("===" + actor.name + ".onEvent(" + event.type + ")")
        }
        if (event.type == "beware_road") {
        }
    }

    override fun onIdle() {
        // An unloaded actor or an undefined level is placed first; if the level is still undefined
        // after that, the tick throws.
        if (!arenaActor.isLoaded || cat.levelId == ArenaLevel.LevelId.UNDEFINED_ID) {
            placeCatOnStart()
            maybeSpawnBackyardEvent()
        }

        if (cat.levelId == ArenaLevel.LevelId.UNDEFINED_ID) {
            throw IllegalStateException("level undefined")
        }

        val scriptedTarget = chooseTarget()
        // A scripted target is forced and drops any kept fallback target.
        if (scriptedTarget != null && scriptedTarget.isAvailable()) {
            walkTarget = null
            val script = GoTargetScript(scriptedTarget)
            script.setForced(true)
            addScript(script)
            return
        }

        if (landscapeView.context.seasonId == "winter") {
            if (cat.levelId != LevelLookup.AreaType.BENCH) {
                if (SnowCatScript.isPastSnow(cat) && Random.nextFloat() < 0.2f) {
                    addScript(SnowCatScript())
                    return
                }
            }
        }

        if (SeasonChecks.isBrightDay(worldModel.context)) {
            if (Random.nextFloat() < 0.01f) {
                addScript(CatButterflyHunt())
                return
            }
        }

        if (Random.nextFloat() < 0.01f) {
            if (cat.levelId == LevelLookup.AreaType.TREE) {
                if (villageArena.valueHolder.swingsOwner == null) {
                    addScript(GoTargetScript(SwingCatScript.SwingSpawner(villageArena)))
                    return
                }
            }
        }

        // The chance grows with the UFO's scale for distance: a scale of 1 gives 2%. The cat must
        // be in view, and the UFO must have no other activity.
        if (Random.nextFloat() < getUfoAbductionState().getScaleForDistance() * 0.02f && villageArena.isInView(cat) && !getUfoAbductionState().hasActivity()) {
            getUfoAbductionState().activity = "catUfoAbduction"
            startUfoAbduction()
            return
        }

        // A kept fallback target is reused, so a walk that was broken by a stop continues toward
        // it on later ticks.
        var target = walkTarget
        if (target == null) {
            target = chooseFallbackTarget()
            walkTarget = target
        }

        // stop at an interaction point on the way, if there is one
        val interactionTarget = interactionHandler.findStopTarget(target)
        // With no stop, the target is walked to directly and forgotten. With a stop, the target
        // stays kept and onCommandFinished decides what follows the stop.
        if (interactionTarget == null) {
            walkTarget = null
            addScript(GoTargetScript(target))
        } else {
            addScript(GoTargetScript(interactionTarget)) { onCommandFinished(it) }
        }
    }

    override fun onEvent(event: Any?) {
        handleBewareRoad(event as AnimationPlayer.SceneEvent)
    }

    /** A script counts as aborted when its actor script was cancelled (ScriptArenaActor.cancelled). */
    private fun Script.isAborted(): Boolean = (this as? ScriptArenaActor)?.cancelled == true
}
