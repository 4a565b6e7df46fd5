/*
 * Shows or hides the landscape's actions according to the current season and culture. start()
 * reads the moment's date, season and culture, subscribes to the context's change signal and runs
 * a first pass. onContextChange repeats the pass only when a full or season change alters the
 * season id or the culture. Each pass sets the availability of every action in every category from
 * the id lists and rules, then validates the moment day. dispose() drops the subscription.
 */
package village

import id.Culture
import scene.UpdateDelta
import moment.MomentDay
import app.releases.DecorVisibilityController
import rs.core.event.DeltaEvent
import rs.core.event.Event
import yo.lib.mp.model.landscape.LandscapeActions
import yo.lib.mp.model.landscape.ui.LandscapeAction
import yo.lib.mp.model.landscape.ui.LandscapeActionCategory

class SeasonalActions(private val landscape: VillageLandscape) {
    /**
     * Set in start() before the listener is added, so onContextChange always finds it set.
     */
    lateinit var currentSeasonId: String
    /**
     * Captured once in start() and used only to ask whether winter decor is allowed.
     */
    private var contextTime: Long = 0
    // A copy of the culture it was given, so that a later change of the context's culture compares unequal.
    var currentCulture: Culture = Culture()
        set(value) { field = Culture().apply { isWestern = value.isWestern } }
    /**
     * Available only while the season id is winter.
     */
    private val snowActions = arrayOf(
        "sled",
        "figure_skate",
        "pair_figure_skate",
        "ski",
        "snowman",
        "snowball",
        "snow_angels",
        "dog_under_snow",
        "cat_under_snow",
        "cow_figure_skate",
        "pig_ski",
        "sled_ride"
    )
    /**
     * Hidden while the season id is winter.
     */
    private val summerActions = arrayOf("sunbathe", "grandpa_swim", "grandma_swim", "duck", "spade", "mushroom", "butterfly", "firefly", "bug", "dragonfly", "stork")


    private fun onContextChange(e: Event?) {
        // Assumes every changeSignal event is a DeltaEvent carrying a UpdateDelta; any
        // other event throws a ClassCastException.
        val delta = (e as DeltaEvent).delta as UpdateDelta
        // Changes that carry neither the all flag nor the season flag are ignored here.
        if (delta.all || delta.season) {
            val s = getContextState().seasonId
            val c = landscape.context.culture
            if (currentSeasonId != s || currentCulture != c) {
                currentSeasonId = s
                currentCulture = c
                updateActionAvailability()
            }
        }
    }

    // Hides the actions that do not fit the current season or culture.
    private fun updateActionAvailability() {
        val categories: Array<LandscapeActionCategory> = getLandscapeActions().categories
        var actions: List<LandscapeAction>
        val winterAllowed = DecorVisibilityController.isWinterAllowed(contextTime)
        for (cat in categories) {
            actions = cat.actions
            for (a in actions) {
                // An action is hidden when any clause matches. Example: with season naked, winter
                // not allowed and a culture that is not Russian, sled is hidden because the season
                // is not winter, moroz is hidden by the culture clause, and santa is hidden by the
                // last clause.
                a.isAvailable = !(snowActions.contains(a.id) && currentSeasonId != "winter" ||
                        summerActions.contains(a.id) && currentSeasonId == "winter" ||
                        a.id == "scythe" && currentSeasonId != "summer" && currentSeasonId != "autumn" ||
                        a.id == "baba_yaga" && currentCulture != Culture.russian() ||
                        a.id == "witch" && currentCulture == Culture.russian() ||
                        a
                            .id == "gorynych" && currentCulture != Culture.russian() ||
                        a.id == "dragon" && currentCulture == Culture.russian() ||
                        a.id == "moroz" && currentCulture != Culture.russian() ||
                        (a.id == "moroz" || a.id == "santa") && ((currentSeasonId != "winter" && currentSeasonId != "naked") || currentSeasonId == "naked" && !winterAllowed))
            }
        }

        landscape.momentDay.validate()
    }

    fun dispose() {
        landscape.context.changeSignal.remove(::onContextChange)
    }

    fun getLandscapeActions(): LandscapeActions {
        return landscape.loader.manifest.requireActions
    }

    fun getContextState(): MomentDay {
        return landscape.context.momentHolder.moment
    }

    /**
     * The fields are filled before subscribing because the handler compares against them.
     */
    fun start() {
        contextTime = getContextState().date
        currentSeasonId = getContextState().seasonId
        currentCulture = landscape.context.culture
        landscape.context.changeSignal.add(::onContextChange)
        updateActionAvailability()
    }
}
