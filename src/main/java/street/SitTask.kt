package street

import script.ActionScript
import script.Script
import streetlife.SlideMath
import yo.nativeland.shared.town.man.Man

/**
 * The ways a man leaves the street once he has sat: out past either end of it; the path taken is
 * the one nearest to where he stands.
 */
class SitTask(private val streetLife: StreetLife) {
    /** The container that builds a path of the ways (this task). */
    val container: SitTask
        get() = this

    /** Walks out past the street's left and right ends, at the pace of [from]. */
    fun createSlide(man: Man, from: ManAction): MutableList<ManAction> {
        val street = streetLife.street
        val margin = man.width + streetLife.vectorScale
        return mutableListOf(ExitAction(street.leftX - margin, from), ExitAction(street.rightX + margin, from))
    }

    /** The way of [ways] whose end is nearest to the man at [math]'s x. */
    fun buildPath(math: SlideMath, ways: List<ManAction>): MutableList<ManAction> {
        val way = ways.minByOrNull { kotlin.math.abs(it.targetX - math.x) } ?: return ArrayList()
        return mutableListOf(way)
    }

    private class ExitAction(x: Float, from: ManAction) : ManAction() {
        init {
            task = from.task
            targetX = x
            targetZ = from.targetZ
        }

        override fun createScript(man: Man): Script = ActionScript { man.exited() }
    }
}
