package runaway

import app.landscape2.LandscapePart
import random.RandomUtil
import time.Timer

/**
 * A runway of the airport: one plane at a time flies in at [altitude] meters, lands between
 * [runwayStart] and [runwayEnd] (meters along the landscape) and taxis away; the next comes
 * [interval] ms after, from the other side when the last came from the left.
 */
class RunwayPart(private val symbolIds: Array<String>) : LandscapePart() {
    var runwayStart = 300f
    var runwayEnd = 900f
    var groundY = 400f
    var altitude = 120f
    var interval = 5000L
    private var plane: PlanePart? = null
    private var fromLeft = true
    private val nextTimer = Timer(interval, 1)
    private val nextListener: (Any?) -> Unit = { launch() }

    override fun onAttach() {
        nextTimer.onTick.add(nextListener)
        launch()
    }

    override fun onDetach() {
        nextTimer.stop()
        nextTimer.onTick.remove(nextListener)
        plane?.dispose()
        plane = null
    }

    private fun launch() {
        val plane = PlanePart(RandomUtil.pick(symbolIds) as String)
        this.plane = plane
        addChild2(plane)
        val ppm = pixelsPerMeter
        val actor = plane.actor
        actor.worldY = (groundY - altitude) * ppm
        // 70 m/s along the runway, descending 6 m/s
        actor.vx = 70f * ppm * (if (fromLeft) 1 else -1)
        actor.vy = 6f * ppm
        actor.worldX = (if (fromLeft) runwayStart else runwayEnd) * ppm
        actor.setFlipX(!fromLeft)
        fromLeft = !fromLeft
        val script = LandingPlaneScript(plane)
        script.setRunwayStart(runwayStart * ppm)
        script.setRunwayEnd(runwayEnd * ppm)
        script.setGroundY(groundY * ppm)
        script.onFinishCallback = { onLanded(plane) }
        plane.setScript(script)
    }

    private fun onLanded(plane: PlanePart) {
        if (this.plane !== plane) return
        this.plane = null
        plane.dispose()
        nextTimer.setDelay(interval)
        nextTimer.start()
    }
}
