package app.sky

import app.landscape2.LandscapePart

/**
 * The sky part of a landscape view: its sky view, whose model follows the landscape's context;
 * while attached, the sky's display lies behind the landscape's picture.
 */
class SkyContainer : LandscapePart() {
    private var skyView: SkyView? = null

    override fun onInit() {
        skyView = SkyView(SkyModel(context))
    }

    fun getSkyView(): SkyView = checkNotNull(skyView)

    override fun onAttach() {
        getContainer().addChildAt(getSkyView().sky, 0)
    }

    override fun onDetach() {
        val sky = getSkyView().sky
        sky.parent?.removeChild(sky)
    }

    override fun onDispose() {
        skyView?.dispose()
        skyView = null
    }
}
