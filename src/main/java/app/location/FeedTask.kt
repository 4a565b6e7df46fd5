package app.location

/** What changed in the location feed of a landscape's platform (LandscapeContext.platform().locationSignal). */
class FeedTask {
    /** The place changed. */
    var locationChanged = false

    /** The direction the place is seen from changed. */
    var headingChanged = false
}
