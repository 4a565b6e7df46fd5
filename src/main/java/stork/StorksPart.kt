/*
 * Runs a stork scene on a village landscape with one chick nest and two StorkActors, a father and
 * a mother, driven by three countdowns in milliseconds. onInit creates the nest. onAttach adds the
 * actors, arms the timers when the season allows and hooks tick onto the GL clock. onDetach
 * unhooks tick and removes the actors. When a timer runs out, tick starts a stork script unless
 * that stork is busy or it is night. The script's done callback rearms the timers unless the
 * script was cancelled. A timer at zero stays idle until a reset method sets it again.
 */
package stork

import app.landscape2.LandscapePart
import debug.DebugFlags
import kotlin.random.Random
import rs.core.p
import rs.core.task.CompositeTask
import rs.core.task.RsTask
import rs.lib.mp.pixi.DisplayUtil
import script.Script
import season.SeasonMap
import time.Clock
import time.units.AnimationNames
import village.VillageArena
import village.VillageLandscape

class StorksPart : LandscapePart() {
    lateinit var nest: ChicksNest
    lateinit var father: StorkActor
    lateinit var mother: StorkActor
    private var fatherTimer: Long = 0
    private var feedTimer: Long = 0
    private var motherTimer: Long = 0

    /**
     * This is null when the location info or its season map is missing, and then both season
     * checks return false.
     */
    private val seasonProvider: SeasonMap?
        get() = this.landscape.context.locationModel.info()?.seasonMap()

    private val isWarmSeason: Boolean
        get() {
            // The result is true for all of spring. In summer it is true only before the time
            // findTime gives for summer at 0.6666667.
            val seasonInfo = this.seasonProvider ?: return false
            val currentMoment = this.context.moment.currentTime()
            val summerStart = seasonInfo.findTime("summer", 0.6666667f)
            val seasonId = this.landscape.context.seasonId
            return seasonId == "spring" || seasonId == "summer" && summerStart != null && Clock.compare(
                currentMoment,
                summerStart,
                false
            ) < 0
        }

    // Night is from 23:00 until the end of 6 o'clock, or while it is dark
    private val isNight: Boolean
        get() {
            // It is night for hours 23 and 0 through 6, or whenever the appearance reports
            // darkness.
            val timeline = context.moment.localTime
            return Clock.hourOf(timeline) >= 23 || Clock.hourOf(timeline) <= 6 || context.appearance.isDark()
        }

    val villageLandscape: VillageArena
        get() = (this.landscape as VillageLandscape).arena2

    /**
     * The result is true in spring after the spring point, for all of summer, and in autumn before
     * the autumn point. A missing point makes that season false.
     */
    private fun isFeedSeason(): Boolean {
        val seasonInfo = this.seasonProvider ?: return false
        val seasonId = this.landscape.context.seasonId
        val currentMoment = this.context.moment.currentTime()
        val springPoint = seasonInfo.findTime("spring", 0.33333334f)
        val autumnPoint = seasonInfo.findTime("autumn", 0.33333334f)
        return seasonId == "spring" && springPoint != null && Clock.compare(currentMoment, springPoint, false) > 0 ||
            seasonId == "summer" ||
            seasonId == "autumn" && autumnPoint != null && Clock.compare(currentMoment, autumnPoint, false) < 0
    }

    /**
     * The father arrival timer is armed only in the warm season. The feed timer is always rearmed,
     * which overwrites any countdown still running.
     */
    private fun resetTimers() {
        if (this.isWarmSeason) {
            resetFatherTimer()
        }
        resetFeedTimer()
    }

    private fun resetFatherTimer() {
        // The delay is uniform in [0, 300000) ms. For example, a draw of 0.5 gives 150000 ms.
        this.fatherTimer = (Random.nextFloat() * 5 * 60000L).toLong()
    }

    private fun resetFeedTimer() {
        // The first draw allows up to 15 minutes. In the warm season a second draw replaces it
        // with up to 5 minutes.
        this.feedTimer = (Random.nextFloat() * 15 * 60000L).toLong()
        if (this.isWarmSeason) {
            this.feedTimer = (Random.nextFloat() * 5 * 60000L).toLong()
        }
    }

    private fun resetMotherTimer() {
        this.motherTimer = (Random.nextFloat() * 5 * 60000L).toLong()
    }

    // Counts the timers down and starts the stork scripts when they run out
    private fun tick(step: Long) {
        // Zero means this timer is disarmed, so it is neither counted down nor checked.
        if (this.fatherTimer != 0L) {
            this.fatherTimer -= step
            if (this.fatherTimer <= 0L) {
                this.fatherTimer = 0L
                // The return skips the feed and mother timers for this tick. resetTimers also
                // restarts the feed countdown.
                if (this.father.script != null || this.isNight || !this.isWarmSeason) {
                    resetTimers()
                    return
                }
                this.father.runScriptLoaded(StorkArrival(this), ::onFatherEventDone)
            }
        }
        if (this.feedTimer != 0L) {
            this.feedTimer -= step
            if (this.feedTimer <= 0L) {
                this.feedTimer = 0L
                // There is no season check here, unlike the arrival branch.
                if (this.father.script != null || this.isNight) {
                    resetTimers()
                    return
                }
                val random = Random
                // Outside the warm season the chance is 80%. In the warm season a fresh draw
                // lowers it to 10%.
                var canFeed = random.nextFloat() < 0.8f
                if (this.isWarmSeason) {
                    canFeed = random.nextFloat() < 0.1f
                }
                this.father.runScriptLoaded(FatherStork(canFeed), ::onFatherIdleDone)
            }
        }
        if (this.motherTimer != 0L) {
            this.motherTimer -= step
            if (this.motherTimer <= 0L) {
                this.motherTimer = 0L
                // Only the mother's own timer is rearmed, so the father timers are left as they
                // are.
                if (this.mother.script != null || this.isNight) {
                    resetMotherTimer()
                } else {
                    this.mother.runScriptLoaded(
                        MotherStork(this),
                        ::onMotherIdleDone
                    )
                }
            }
        }
    }

    /**
     * A cancelled script leaves the father timers at zero, which stops their cycle.
     */
    private fun onFatherEventDone(script: Script) {
        if (!script.isCancelled) {
            resetTimers()
        }
    }

    private fun onFatherIdleDone(script: Script) {
        if (!script.isCancelled) {
            resetTimers()
        }
    }

    private fun onMotherIdleDone(script: Script) {
        if (!script.isCancelled) {
            resetMotherTimer()
        }
    }

    protected override fun onAttach() {
        // onInit must have run and the nest must not be disposed yet.
        require(!this.nest.isDisposed)
        this.getContainer().addChild(this.nest)
        // The storks are created on each attach. They stay lateinit until then, so placeStorks or
        // createPreloadTask2 before attach would throw.
        val father = StorkActor(villageLandscape)
        this.getContainer().addChild(father)
        this.father = father
        val mother = StorkActor(villageLandscape).apply {
            this.scale *= 0.8f
        }
        this.getContainer().addChild(mother)
        this.mother = mother
        // The nest and the mother start only in the warm season, and never when paused, static or
        // in test mode.
        if (!DebugFlags.paused.value && this.isWarmSeason && !DebugFlags.isStaticMode && !DebugFlags.isTestMode) {
            this.nest.start()
            resetMotherTimer()
        }
        if (!DebugFlags.paused.value && !DebugFlags.isStaticMode && !DebugFlags.isTestMode && (this.isFeedSeason() || this.isWarmSeason)) {
            resetTimers()
        }
        // This is registered last, so tick never sees unset storks. Each step is subtracted from
        // the millisecond timers.
        getGlContext().clock.onTick.add(::tick)
    }

    /**
     * Unlike createPreloadTask, this also loads both storks, so it needs onAttach to have run.
     */
    fun createPreloadTask2(): RsTask {
        val task = CompositeTask()
        task.addOrNot(this.nest.loadAsync())
        task.addOrNot(this.father.loadAsync())
        task.addOrNot(this.mother.loadAsync())
        return task
    }

    override fun createPreloadTask(): RsTask? {
        return this.nest.loadAsync()
    }

    protected override fun onDetach() {
        // Removing tick first stops script starts on actors being taken out.
        getGlContext().clock.onTick.remove(::tick)
        this.getContainer().removeChild(this.nest)
        this.getContainer().removeChild(this.father)
        this.getContainer().removeChild(this.mother)
    }

    /**
     * Poses a still scene: each actor is activated, shown, placed and frozen on a set frame. The
     * nest and the father use "feed" frame 28, and the mother uses fly-in frame 23 facing
     * direction 1.
     */
    fun placeStorks() {
        DisplayUtil.nest(this.container, this.nest, true)
        this.nest.activate()
        this.nest.isVisible = true
        this.nest.setWorldPosition(ChicksNest.NEST_POSITION)
        this.nest.setAnimationFrame("feed", 28)
        this.father.activate()
        this.father.isVisible = true
        this.father.setWorldPosition(StorkArrival.getArrivalPosition())
        this.father.setAnimationFrame("feed", 28)
        this.mother.activate()
        this.mother.isVisible = true
        this.mother.direction = 1
        this.mother.setWorldPosition(MotherStork.getArrivalPosition())
        this.mother.setAnimationFrame("mother/after_fly_in", 23)
    }

    protected override fun onDispose() {
        p("StorksPart.dispose()")
        // The check avoids disposing the nest twice. The storks are not disposed here.
        if (!this.nest.isDisposed) {
            this.nest.dispose()
        }
    }

    protected override fun onInit() {
        this.nest = ChicksNest(this)
    }

    /**
     * Only the nest is started again. The storks only release resources, and any new scripts for
     * them come from the timers.
     */
    fun restartScripts() {
        this.nest.releaseResources()
        this.nest.start()
        this.father.releaseResources()
        this.mother.releaseResources()
    }

    companion object {
        private val IDLE_ANIMATIONS = AnimationNames.buildNames("idle_", 4, 1)
    }
}
