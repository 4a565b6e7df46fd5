package empty

import app.landscape2.Landscape
import id.LandscapeContext
import yo.lib.mp.model.landscape.LandscapeInfo

/** The landscape a LandscapeView2 shows while no other is loaded: nothing in it. */
class EmptyLandscape : Landscape() {
    /** Takes the context before the landscape is initialized, and an info of its own, which the view reads. */
    fun bindContext(context: LandscapeContext) {
        this.context = context
        info = LandscapeInfo("empty")
    }

    override fun doInit() {
    }
}
