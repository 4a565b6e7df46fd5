package app.ui.item

import app.arena.DirectionUtil
import app.arena.DirectionUtil.Direction
import app.arena.DirectionUtil.Variant
import geometry.Point2
import landscape.spine.Curve

open class MapGuideItem(name:String): GuideItem(name) {
    private var primaryViews: Map<Direction, Map<Variant, Curve>>? = null
    private var secondaryViews: Map<Direction, Map<Variant, Curve>>? = null

    fun getPrimaryView(id: Int, t: Int): Point2? {
        val direction = DirectionUtil.directionOf(id)
        val variant = DirectionUtil.variantOf(id)
        // Returns null when the views are unset or have no curve for this direction and variant.
        // Otherwise the step of this id is scaled by the curve's value for leg t (start for the
        // left leg, end for the right).
        return primaryViews?.get(direction)?.get(variant)?.let { DirectionUtil.offsetOf(id).scaledCopy(if (t == 2) it.end else it.start) }
    }

    fun getSecondaryView(id: Int, t: Int): Point2? {
        val direction = DirectionUtil.directionOf(id)
        val variant = DirectionUtil.variantOf(id)
        return secondaryViews?.get(direction)?.get(variant)?.let { DirectionUtil.offsetOf(id).scaledCopy(if (t == 2) it.end else it.start) }
    }

    /**
     * Passing null clears the views, so every later lookup returns null.
     */
    fun setPrimaryViews(views: Map<Direction, Map<Variant, Curve>>?) {
        primaryViews = views
    }

    fun setSecondaryViews(views: Map<Direction, Map<Variant, Curve>>?) {
        secondaryViews = views
    }

    open fun getLabel(id: Int): String? {
        return null
    }
}
