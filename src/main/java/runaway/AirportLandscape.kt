package runaway

import app.landscape2.Landscape
import app.landscape2.LandscapeView
import app.scene.downtown.DowntownScene
import app.season.landscape.SeasonTweener

/**
 * The airport ("com.yowindow.airport"): downtown far away (its window lights and neon sign), the planes landing on the runway and
 * the runway's service cars with their beacons.
 */
class AirportLandscape : Landscape() {
    override fun doInit() {
        val view = LandscapeView(this)
        view.setParallaxRange(15f, 2f)
        view.setHorizonDistance(1200f)
        landscapeView = view

        // The parts find their pictures in the season's sprite tree of the airport.
        val season = SeasonTweener().apply { setGroupName("season") }
        season.parallaxDistance = 1200f
        view.rootPart.addChild2(season)
        season.addChild2(DowntownScene())
        season.addChild2(CarsPart("cars", null))
        val planes = PlanesPart("planes")
        planes.addChild2(RunwayPart(arrayOf("Boing1", "Plane2")))
        season.addChild2(planes)
    }
}
