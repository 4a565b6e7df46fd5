package grandpastate

import village.VillageLandscape
import kotlin.math.min

/**
 * Grandpa's state in the village: mood from the weather, level from the time of day, and the chance of his next action.
 */
class GrandpaState(private val landscape: VillageLandscape) {
    /** 0 neutral, 1 happy (clear sky), 2 sad (rain). */
    private var mood = 0

    /** 0 by day, 1 at night (sun below the horizon). */
    private var level = 0

    private var chance = 0.05f

    /** Re-reads mood and level from the landscape and raises the chance by 0.01, up to 1. */
    fun tick() {
        val context = landscape.context
        val weather = context.weather
        mood = when {
            weather.current.precipitation.isRain() -> 2
            !weather.current.precipitation.isActive() && weather.sky.clouds.cover < 0.5f -> 1
            else -> 0
        }
        level = if (context.getPositions().sun.elevation > 0.0) 0 else 1
        chance = min(1f, chance + 0.01f)
    }

    fun getMood(): Int = mood

    fun getLevel(): Int = level

    fun getChance(): Float = chance

    fun setChance(chance: Float) {
        this.chance = chance
    }

    /** Grandpa stretches before a task while he is in sad (rainy) mood. */
    fun shouldStretch(): Boolean = mood == 2

    fun level(): Int = level

    /** How far his next action's chance has grown, 0 to 1. */
    fun fraction(): Float = chance

    /** How hot it is for grandpa, 0 at 15 °C or below to 1 at 35 °C or above (0 while unknown). */
    fun getHeat(): Float {
        val t = landscape.context.weather.current.temperature
        return if (t.isNaN()) 0f else ((t - 15f) / 20f).coerceIn(0f, 1f)
    }

    /** 25 °C or more. */
    fun isHot(): Boolean = getHeat() >= 0.5f

    /** His headwear for sport: bare-headed when hot, a winter hat at 0 °C or below, else a headband. */
    fun headwear(): look.Outfit.Headwear {
        val t = landscape.context.weather.current.temperature
        return when {
            isHot() -> look.Outfit.Headwear.NAKED
            !t.isNaN() && t <= 0f -> look.Outfit.Headwear.WINTER_HAT
            else -> look.Outfit.Headwear.HEADBAND
        }
    }

    /** How strong his legs feel, 1 in the cool down to 0 in great heat. */
    val legsPower: Float
        get() = 1f - getHeat()

    fun needsStretch(): Boolean = shouldStretch()
}
