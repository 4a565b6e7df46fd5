package app.sky

import app.landscape2.LandscapePart

/** The sky part of a landscape view: its sky view, whose model follows the landscape's context. */
class SkyContainer : LandscapePart() {
    private var skyView: SkyView? = null

    override fun onInit() {
        skyView = SkyView(SkyModel(context))
    }

    fun getSkyView(): SkyView = checkNotNull(skyView)

    override fun onDispose() {
        skyView?.getModel()?.dispose()
        skyView = null
    }
}
