package app.observer

import app.landscape2.LandscapePart
import id.LandscapeContext

/** The part a landscape adds last to its tree, bound to the landscape's context. */
class ContextObserver(context: LandscapeContext) : LandscapePart("contextObserver") {
    init {
        this.context = context
    }
}
