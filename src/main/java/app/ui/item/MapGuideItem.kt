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

    /* The setter forms grandpa's mushroom walk gives its basket gait by. */

    /** The walk clip of the gait (the name the walk plays). */
    fun setWalkAnim(name: String) {
        loopName = name
    }

    fun setWalkSpeed(value: Float) {
        speed = value
    }

    /** The frame of the walk cycle from which the step offset applies. */
    fun setStepStartFrame(frame: Int) {
        iconRes = frame
    }

    fun setStepEndFrame(frame: Int) {
        badgeRes = frame
    }

    /** The step length walking forwards, by leading leg. */
    fun setFrontSpeed(curve: Curve) {
        clickAction = curve
    }

    /** The step length walking backwards, by leading leg. */
    fun setBackSpeed(curve: Curve) {
        longClickAction = curve
    }

    /** Where a walk's first step lands (x, z) by angle kind and side the walker faces. */
    var startOffsets: Map<DirectionUtil.AngleKind, Map<DirectionUtil.Side, Curve>> = emptyMap()
        private set

    fun setStartOffsets(value: Map<DirectionUtil.AngleKind, Map<DirectionUtil.Side, Curve>>) {
        startOffsets = value
    }

    /** Where a walk's stop lands (x, z) by angle kind and side the walker faces. */
    var stopOffsets: Map<DirectionUtil.AngleKind, Map<DirectionUtil.Side, Curve>> = emptyMap()
        private set

    fun setStopOffsets(value: Map<DirectionUtil.AngleKind, Map<DirectionUtil.Side, Curve>>) {
        stopOffsets = value
    }
}
