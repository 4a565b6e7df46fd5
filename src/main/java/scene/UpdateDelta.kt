package scene

import moment.MomentDelta

/**
 * What changed in a landscape context, dispatched with its onChange signal (DeltaEvent.delta).
 * all means listeners should refresh everything.
 */
class UpdateDelta {
    @JvmField
    var all = false

    /** The light (sun, sky colours) changed. */
    @JvmField
    var light = false

    @JvmField
    var weather = false

    /** The moment's day changed. */
    @JvmField
    var day = false

    @JvmField
    var season = false

    /** The location changed. */
    @JvmField
    var location = false

    /** The landscape (its manifest or view) changed. */
    @JvmField
    var landscape = false

    /** The moment's time changed. */
    @JvmField
    var timeChanged = false

    /** The moment model's own delta, when the change came from it. */
    @JvmField
    var momentDelta: MomentDelta? = null

    override fun toString(): String =
        "all=$all, light=$light, weather=$weather, day=$day, season=$season, location=$location, timeChanged=$timeChanged"

    // Short and long forms the landscapes' parts read the delta by.
    /** Everything changed. */
    val a: Boolean get() = all
    val modelChanged: Boolean get() = all
    val allChanged: Boolean get() = all

    /** The light (colours) changed. */
    val c: Boolean get() = light
    val colorsChanged: Boolean get() = light
    val visualChanged: Boolean get() = light

    /** The day or the season changed (the landscape's picture). */
    val d: Boolean get() = day || season
    val structureChanged: Boolean get() = season || landscape
    val stateChanged: Boolean get() = weather || day

    val fullUpdate: Boolean get() = all

    /** Snow may have come or gone (the season or the weather changed). */
    val snowChanged: Boolean get() = season || weather

    /** The wind the boats sail by may have changed. */
    val boatChanged: Boolean get() = weather

    val full: Boolean get() = all
    val structural: Boolean get() = structureChanged
    val visual: Boolean get() = light

    /** The moment model's delta. */
    val moment: MomentDelta? get() = momentDelta

    /** The landscape's layout (its view) changed. */
    val layoutChanged: Boolean get() = landscape

    /** What changed in the moment, when it did. */
    val detail: moment.MomentDelta? get() = momentDelta

    /** The light (colours) changed. */
    val colorChanged: Boolean get() = light

    /** The landscape (its manifest or view) changed, or everything did. */
    val landscapeChanged: Boolean get() = all || landscape

    /** What the landscape is seen in changed: its light. */
    val cameraChanged: Boolean get() = light

    /** The landscape's layout (its view's size) changed. */
    val sizeChanged: Boolean get() = landscape

    /** The landscape or the location changed: what depends on them starts over. */
    val reset: Boolean get() = landscape || location

    /** The landscape's description (its manifest) changed. */
    val textChanged: Boolean get() = landscape
}
