/*
 * Chooses grandpa's next activity whenever the wander sequence starts or goes idle. onFirstStart
 * may hand off to a partner walk with grandma and restart wandering afterwards; otherwise
 * nextRandomScene works down a priority chain. That chain tries a startable schedule entry, then a
 * pending gift, then rare, winter, own, pig-chase, outdoor and route options each behind a random
 * roll, and finally a scene from createSortedGroup. Every branch queues a command or runs a script
 * and then returns, and finish() ends the sequence when nothing applies. onIdle may instead start
 * a UFO abduction, with a chance scaled by the ufo config.
 */
package grandpa

import app.abduction.AbductionScenario
import app.arena.ActorTask
import app.command.ActorTaskWrapper
import app.village.human.GoTargetHumanCommand
import app.village.human.ScriptHuman
import app.walk.LevelLookup.AreaType
import debug.DebugFlags
import partners.PartnerScene
import partners.PartnerWalk
import routes.LoopRoute
import routes.RoadRoute
import routes.Route
import routes.StrollRoute
import rs.core.MpLogger
import rs.core.p
import track.TrackScripts
import kotlin.random.Random

class GrandpaWanderScene : BaseSequence("grandpa_wander") {

    companion object {
    }


    /**
     * These getters read arena on every access instead of caching it.
     */
    private val paths
        get() = arena.getPaths()

    private val grandpaTrack
        get() = arena.getGrandpaTrack()

    /**
     * The cast throws if the actor is not a Grandpa.
     */
    private val grandpa: Grandpa
        get() = arenaActor as Grandpa

    private val partner
        get() = arena.grandma

    /**
     * Looks up a schedule entry by grandpa's name and wraps it in a task, or returns null when
     * there is none.
     */
    private fun findScheduleTask(): ActorTask? {
        val entry = arena.getSchedule().findEntry(arenaActor.name)
        if (entry != null) {
            return GrandpaScheduleScene.Task(grandpa, entry)
        }
        return null
    }

    private fun nextRandomScene() {
        // When either grandpa's condition or his blocked flag is true, the whole chain is skipped
        // and the sequence finishes.
        if (!grandpa.getCondition().value && !grandpa.getBlocked().value) {
            // The previous activity is finished before any new pick is made.
            grandpa.finishActivity()
            val task = findScheduleTask()
            // A schedule task that cannot start falls through to the gift check.
            if (task != null && task.canStart()) {
                add(ActorTaskWrapper(task))
                return
            }
            // A gift that Moroz or Santa dropped for grandpa is unwrapped first.
            val gift = arena.getGiftController().findGiftForAnimal(grandpa.name)
            if (gift != null) {
                add(GoTargetHumanCommand(UnwrapGiftScene.GiftUnwrapInfo(grandpa, gift)))
                return
            }
            val isWinter = season == "winter"
            if (!isWinter) {
                // The rare scene has an 8% chance under the debug flag or MpLogger.rd, and 2%
                // otherwise. It is only rolled outside winter.
                val chance = if (DebugFlags.isDebug || MpLogger.rd) 0.08f else 0.02f
                if (Random.nextFloat() < chance) {
                    grandpa.runScript(GrandpaRareScene())
                    return
                }
            }
            run {
                // Every roll is drawn fresh, so a later winter option only gets its chance after
                // all earlier ones missed. Reaching the snowman roll, for instance, needs at least
                // the three earlier 5% rolls to fail, about 0.95^3 ≈ 0.86.
                if (isWinter && !grandpaTrack.isBusy) {
                    if (Random.nextFloat() < 0.05f && arena.getGuests().getCurrent() == null) {
                        grandpa.runScript(GrandpaWinterScene())
                        return
                    }
                    if (Random.nextFloat() < 0.05f) {
                        arena.getWinterActivities().startSledding()
                        return
                    }
                    if (Random.nextFloat() < 0.05f && isDay() && !isRaining() && arena.getGuests().getCurrent() == null) {
                        arena.getWinterActivities().startSkiing()
                        return
                    }
                    if (Random.nextFloat() < 0.05f) {
                        arena.getWinterActivities().startSnowman()
                        return
                    }
                    if (Random.nextFloat() < 0.05f && isDay() && !isRaining()) {
                        add(GrandpaOutdoorScene(1))
                        return
                    }
                    if (season == "winter") {
                        // The join chance is 50% while grandpaTrack's current script is
                        // TrackScripts.Active, and 10% otherwise.
                        val joinChance = if (grandpaTrack.getCurrentScript() is TrackScripts.Active) 0.5f else 0.1f
                        if (Random.nextFloat() < joinChance) {
                            add(GrandpaJoinScene())
                            return
                        }
                        if (Random.nextFloat() < 0.1f && worldModel.context.weather.isClear() && isDay() && !isRaining()) {
                            add(GrandpaOutdoorScene(2))
                            return
                        }
                        if (Random.nextFloat() < 0.1f) {
                            arena.getWinterActivities().startSnowballFight()
                            return
                        }
                        if (Random.nextFloat() < 0.1f) {
                            arena.getWinterActivities().startSkating()
                            return
                        }
                        if (Random.nextFloat() < 0.1f) {
                            arena.getWinterActivities().startShoveling()
                            return
                        }
                        if (Random.nextFloat() < 0.1f) {
                            arena.getWinterActivities().startFeedingBirds()
                            return
                        }
                        if (Random.nextFloat() < 0.1f) {
                            add(GrandpaPlayWithScene(grandpaTrack))
                            return
                        }
                    }
                }
                // This check also runs when grandpaTrack was busy, so grandpa can still play with
                // arenaNav then.
                if (season == "winter" && !arenaNav.isBusy && Random.nextFloat() < 0.1f) {
                    add(GrandpaPlayWithScene(arenaNav))
                    return
                }
                if (Random.nextFloat() < 0.05f && grandpa.hasOwnScene()) {
                    grandpa.runScript(grandpa.createOwnScene())
                    return
                }
                // The pig chase is only offered while arenaNav is free, because that scene takes
                // arenaNav over.
                if (Random.nextFloat() < 0.05f && !arenaNav.isBusy) {
                    grandpa.runScript(GrandpaPigChaseScene())
                    return
                }
                if (Random.nextFloat() < 0.05f && isDay() && !isRaining()) {
                    add(GrandpaOutdoorScene(0))
                    return
                }
                // Each route is tried only after its own 2% roll, in the order loop, road, stroll.
                // A try that returns false moves on to the next one, and the sorted group is used
                // only when none started.
                if (!(Random.nextFloat() < 0.02f && tryLoopRoute())
                    && !(Random.nextFloat() < 0.02f && tryRoadRoute())
                    && !(Random.nextFloat() < 0.02f && tryStrollRoute())
                ) {
                    val scene = createSortedGroup()
                    if (scene != null) {
                        p("Next script randomised for " + arenaActor.name + " id=" + scene.id)
                        scene.actor = grandpa
                        scene.prepare()
                        grandpa.runScript(scene)
                        return
                    }
                    // When no group scene is available, the sequence ends.
                    finish()
                    return
                }
            }
            // A step that started a route returns here.
            return
        }
        finish()
    }

    /**
     * Eligible always from ABOVE_ROAD or TREE, from BENCH with an 80% roll, and from BACKYARD with
     * a 10% roll. Any other area returns false before a route is built.
     */
    private fun tryStrollRoute(): Boolean {
        if (paths.getCurrentArea() != AreaType.ABOVE_ROAD && paths.getCurrentArea() != AreaType.TREE
            && (paths.getCurrentArea() != AreaType.BENCH || !(Random.nextFloat() < 0.8f))
            && (paths.getCurrentArea() != AreaType.BACKYARD || !(Random.nextFloat() < 0.1f))
        ) {
            return false
        }
        val walk: Route = StrollRoute(grandpa, paths)
        walk.build()
        // The route is attached before the canUse check. On success its target id becomes
        // grandpa's activity, and the completion callback clears both the activity and the route.
        grandpa.setRoute(walk)
        if (paths.canUse(walk.getTargetId())) {
            grandpa.activity = walk.getTargetId()
            add(ActorTaskWrapper(walk.FollowTask())) {
                grandpa.clearActivity()
                grandpa.setRoute(null)
            }
            return true
        }
        return false
    }

    /**
     * Eligible always from ABOVE_ROAD, from TREE with an 80% roll, and from BACKYARD with a 10%
     * roll.
     */
    private fun tryLoopRoute(): Boolean {
        if (paths.getCurrentArea() != AreaType.ABOVE_ROAD
            && (paths.getCurrentArea() != AreaType.TREE || !(Random.nextFloat() < 0.8f))
            && (paths.getCurrentArea() != AreaType.BACKYARD || !(Random.nextFloat() < 0.1f))
        ) {
            return false
        }
        val walk = LoopRoute(grandpa, paths)
        walk.build()
        grandpa.setRoute(walk)
        if (paths.canUse(walk.getTargetId())) {
            grandpa.activity = walk.getTargetId()
            // Of the three route kinds, only the loop route calls prepare() before its follow task
            // is queued.
            walk.prepare()
            add(ActorTaskWrapper(walk.FollowTask())) {
                grandpa.clearActivity()
                grandpa.setRoute(null)
            }
            return true
        }
        return false
    }

    private fun tryRoadRoute(): Boolean {
        // Road routes start only from the area above the road.
        if (paths.getCurrentArea() != AreaType.ABOVE_ROAD) {
            return false
        }
        val walk: Route = RoadRoute(grandpa, paths)
        walk.build()
        grandpa.setRoute(walk)
        if (paths.canUse(walk.getTargetId())) {
            grandpa.activity = walk.getTargetId()
            add(ActorTaskWrapper(walk.FollowTask())) {
                grandpa.clearActivity()
                grandpa.setRoute(null)
            }
            return true
        }
        return false
    }

    override fun onFirstStart() {
        val script = partner.script
        // The partner counts as free only when her script is a PartnerScene that is waiting. Any
        // other script, or none at all, counts as occupied.
        val partnerOccupied = if (script is PartnerScene) !script.isWaiting() else true
        if (Random.nextFloat() < 0.05f && !partnerOccupied) {
            // The partner is released before the new PartnerScene with its walk is run on her.
            partner.release()
            val actor = partner
            val scene = PartnerScene()
            val walk = PartnerWalk()
            walk.actor = partner
            walk.setup()
            scene.add(walk)
            // Grandpa resumes wandering once the partner scene is over
            actor.runScript(scene) {
                // A fresh wander scene replaces this one unless the partner scene was cancelled or
                // grandpa was disposed. stopWalking is called on it right after it starts.
                if (!it.isCancelled && !grandpa.isDisposed) {
                    val next: BaseSequence = GrandpaWanderScene()
                    grandpa.runScript(next)
                    next.stopWalking()
                }
            }
            // This path queues nothing further on this sequence.
            return
        }
        nextRandomScene()
    }

    override fun createChildren(): Array<ScriptHuman> {
        return arrayOf(
            GrandpaWoodcutter(), GrandpaWorkScene(1), GrandpaWorkScene(2), GrandpaLookAroundScene(),
            GrandpaIdleScene(0), GrandpaIdleScene(3), GrandpaIdleScene(1), GrandpaIdleScene(2),
            GrandpaStretchScene(), GrandpaGreetScene(), GrandpaRestScene(), GrandpaWaitScene(), GrandpaNapScene(),
            GrandpaReadScene(), GrandpaSmokeScene(), GrandpaSweepScene(), GrandpaTinkerScene(0), GrandpaTinkerScene(3),
            GrandpaWatchScene(), GrandpaYawnScene(), GrandpaPonderScene(), GrandpaStandScene(), GrandpaFetchScene(),
            GrandpaHumScene(), WanderScene(),
            PullUpsScene(),
            CoffeeScene2(), WellScene(),
            GrandpaWinterFishing()
        )
    }

    /**
     * The queue runs in this order: load the ufo asynchronously, play the abduction, clear
     * grandpa's tracks, play scratch_head and then nevermind. scheduleTimers is called last.
     */
    fun startAbduction() {
        add(ActorTaskWrapper(getAbductionConfig().loadAsync()))
        val abduction = AbductionScenario("ufoGrandpaAbduction")
        abduction.startAnimation = "ufo/default"
        add(abduction)
        addCallback { grandpa.clearAllTracks() }
        addPlay("mini_scene/scratch_head")
        addPlay("reaction/nevermind")
        scheduleTimers()
    }

    override fun onIdle() {
        // The chance is the distance scale times 0.1, so a scale of 0.5 gives 5% per idle call. It
        // also needs grandpa in view and no current ufo activity. Setting the activity before
        // starting blocks a second trigger.
        if (Random.nextFloat() < getAbductionConfig().getScaleForDistance() * 0.1f && arena.isInView(grandpa) && !getAbductionConfig().hasActivity()) {
            getAbductionConfig().activity = "ufoGrandpaAbduction"
            startAbduction()
        } else {
            // With no abduction, a busy grandpa gets his timers rescheduled and an idle one stops
            // walking.
            if (grandpa.isBusy) {
                scheduleTimers()
            } else {
                stopWalking()
            }
        }
    }

    fun getAbductionConfig() = arena.ufo
}
