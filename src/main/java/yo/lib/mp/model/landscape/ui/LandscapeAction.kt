package yo.lib.mp.model.landscape.ui

/** One action button of a landscape (a scene the user can start), by id. */
class LandscapeAction(val id: String) {
    /** Development actions are shown only in debug builds. */
    var isDevelopment: Boolean = false

    /** Set by the landscape, e.g. snow actions outside winter are not available. */
    var isAvailable: Boolean = true

    /** A paid action: locked on a free licence until it is unlocked for a while. */
    var isPaid: Boolean = false

    /** The landscape info attribute that holds when the action was last unlocked, ms GMT. */
    val unlockedTimestampKey: String
        get() = "action_${id}_unlocked"
}
