/*
 * Picks the pig's next activity on each idle call: a football outing, a coffee walk, a rocket
 * launch, or else a delay before the next check. Each chance uses its own random draw and they are
 * tried in that order, so a later one is only reached when the earlier ones fail.
 */
package app.raltenia

import animal.AnimalScript
import animal.CatPose
import animal.GoTargetScript
import id.LandscapeContext
import time.Clock
import time.WeatherState
import kotlin.random.Random

class PigWanderScript: AnimalScript("pig_wander") {

    init {
        needsInit = false
    }

    fun getPig(): PigActor {
        return actor as PigActor
    }

    /** The pig's day: active unless the sun is more than 6 degrees below the horizon. */
    class DayState(private val pig: PigActor) {
        fun isActive(): Boolean = !pig.isBelowHorizon
    }

    fun getDayState(): DayState = DayState(getPig())

    /** The calendar of a moment: [checkState] tells whether its local day is the given week day (1 Sunday .. 7 Saturday). */
    class MomentCalendar(private val moment: WeatherState) {
        fun checkState(weekDay: Int): Boolean = Clock.weekDay(moment.localTime) == weekDay
    }

    private fun LandscapeContext.getCalendar(): MomentCalendar = MomentCalendar(moment)

    override fun onIdle() {
        val t = Clock.now()
        var p = if (worldModel.context.getSeasonalEvents().isSeasonActive) 0.04f else 0.01f
        val random = Random
        // The football chance is 0.04 while a seasonal event is active and 0.01 otherwise, and it
        // also needs an active day outside the winter context.
        if (random.nextFloat() < p && getDayState().isActive() && contextName != "winter") {
            val placement = PigFootballScript.PigFootballPlacement(getPig())
            getPig().activate()
            // The pig is placed on the spot's level and direction, standing with the slow gait,
            // before a GoTargetScript for the spot is added.
            getPig().levelId = placement.getLevelId()
            getPig().direction = placement.getDirection2()
            getPig().faceDefaultDirectionX()
            getPig().pose = CatPose.STAND
            getPig().gaitName = "slow"
            addScript(GoTargetScript(placement))
            return
        }
        if (random.nextFloat() < 0.03f && getDayState().isActive()) {
            addScript(PigCoffeeWalkScript())
            return
        }
        if (random.nextFloat() < 0.005f && worldModel.context.getCalendar().checkState(6)) {
            // A rocket launch needs week day 6 and more than 3600000 since lastCoffeeTime.
            if (t - getPig().lastCoffeeTime > 3600000L) {
                addScript(PigRocketLaunchScript())
                return
            }
        }
        addDelay(60000L)
    }
}
