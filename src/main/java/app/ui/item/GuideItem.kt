package app.ui.item

import app.command.Command
import landscape.spine.Curve
import rs.lib.mp.spine.SpineTrackEntry

open class GuideItem(val name: String) {
    var title: String? = null
    var subtitle: String? = null
    var tag: Any = "?"

    var enabled = false
    /** Makes the listener of a walk command's track loops for this gait. */
    var callback: ((Command) -> TrackListener)? = null

    var scale = 1f

    /**
     * NaN marks the ratio as unset, so any comparison against it is false until a real value is
     * assigned.
     */
    var aspectRatio = Float.NaN

    var iconRes: Int? = null

    var clickAction: Curve? = null
    var longClickAction: Curve? = null

    var badgeRes: Int? = null

    var visible = false

    /**
     * override to handle event
     */
    abstract class TrackListener {
        abstract fun onLoopStart(trackEntry: SpineTrackEntry, value: Int = -1)
        open fun onComplete() = Unit
    }

    init {
        // The title starts as the item name and stays that way until it is replaced.
        title = name
    }
    /** The folder of the gait's clips, its [title] (its name unless set): the walk gait's "default" clip is "walk/default". */
    val prefix: String?
        get() = title

    /** The one clip the gait plays under its [prefix], its [subtitle]; null plays the clip asked for. */
    val animationName: String?
        get() = subtitle

    /** The gait's clip name. */
    val animName: String
        get() = name

    /** The gait's name, as a gait's set-up reads it (the pig's walk clips: "walk/" and it). */
    val gaitName: String
        get() = name

    /** The clip played before the loop starts; null for none. */
    var startName: String? = null

    /** The clips looped while moving in this gait: their [prefix]. */
    var loopName: String?
        get() = title
        set(value) {
            title = value
        }

    /** Moving speed in this gait. */
    var speed = Float.NaN

    /** [callback] under the name the ski gaits set it by. */
    var _callback: ((Command) -> TrackListener)?
        get() = callback
        set(value) {
            callback = value
        }
    companion object
}
