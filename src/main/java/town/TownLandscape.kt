package town

import app.house.SecondLineScene
import app.landscape.town.GarlandLandscape
import app.landscape.town.HouseTintLandscape
import app.landscape.town.LightsLandscape
import app.landscape.town.PosterLandscape
import app.landscape.town.ToggleLandscape
import app.landscape.town.SweeperLandscape
import app.landscape.town.EggHuntLandscape
import app.landscape2.Landscape
import app.landscape2.LandscapeView
import app.season.landscape.SeasonTweener
import building.HouseModel
import street.StreetLife

/**
 * The town ("com.yowindow.town"): the city lights far away, the second line of houses with the
 * church and the town hall, the poster, the garlands, the fine-food house, the sweeper (an angel on
 * its days), an egg of the egg hunt and the street.
 */
class TownLandscape : Landscape() {
    /** The fine-food house, whose interior light tints its front. */
    val fineFood = HouseModel()

    override fun doInit() {
        val view = LandscapeView(this)
        view.setParallaxRange(15f, 2f)
        view.setHorizonDistance(1200f)
        landscapeView = view

        // The parts find their pictures in the season's sprite tree of the town.
        val season = SeasonTweener().apply { setGroupName("season") }
        season.parallaxDistance = 1200f
        view.rootPart.addChild2(season)
        season.addChild2(LightsLandscape("city"))
        season.addChild2(SecondLineScene())
        season.addChild2(PosterLandscape("poster"))
        season.addChild2(GarlandLandscape())
        season.addChild2(HouseTintLandscape("fineFood", fineFood))
        season.addChild2(ToggleLandscape())
        season.addChild2(SweeperLandscape("sweeper"))
        season.addChild2(EggHuntLandscape())
        season.addChild2(StreetLife())
    }
}
