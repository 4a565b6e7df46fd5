package oriental

import app.house2.House
import app.landscape.house.HouseLandscape
import app.landscape2.Landscape
import app.landscape2.LandscapeView
import app.season.landscape.LandscapeRoot
import wind.WindModel

/**
 * The oriental landscape (com.yowindow.oriental): a house whose lanterns swing in the wind
 * (app/house2), and the house with the clock, its lit rooms, doors, garlands and fireplace
 * (app/landscape/house). Its season trees are "landscape/oriental/<season>".
 */
class OrientalLandscape : Landscape() {
    lateinit var windModel: WindModel
        private set

    override fun onPlayChanged(value: Boolean) {
        windModel.setPlay(value)
    }

    override fun doDispose() {
        windModel.dispose()
        super.doDispose()
    }

    override fun doInit() {
        val landscapeView = LandscapeView(this)
        setLandscapeView(landscapeView)
        val landscapeRoot = LandscapeRoot()
        landscapeRoot.attachTo(this, 2)
        landscapeView.landscapeHolder.addChild2(landscapeRoot)
        // The lanterns read the wind when they attach, so the model comes first.
        windModel = WindModel()
        windModel.attach(context)
        windModel.setPlay(isPlay)
        landscapeRoot.addChild2(House())
        landscapeRoot.addChild2(HouseLandscape("house"))
    }
}
