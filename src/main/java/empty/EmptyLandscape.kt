package empty

import app.landscape2.Landscape
import id.LandscapeContext

/** The landscape a LandscapeView2 shows while no other is loaded: nothing in it. */
class EmptyLandscape : Landscape() {
    /** Takes the context before the landscape is initialized. */
    fun bindContext(context: LandscapeContext) {
        this.context = context
    }

    override fun doInit() {
    }
}
