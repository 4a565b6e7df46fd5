/*
 * A vehicle symbol with a 160-unit body whose seat points and movementFactor scale with
 * streetLife.vectorScale. At a scale of 2 the driver sits at (-21, -50.4) and movementFactor is
 * 0.0002.
 */
package app.vehicles

import geometry.Point2
import street.StreetLife

class VespaSymbol(streetLife: StreetLife) : VehicleSymbol(streetLife, "VespaSymbol") {
    init {
        val landscapeScale = streetLife.vectorScale
        val scale = 0.35f * landscapeScale
        setBodyLength(160f)
        setAcceleration(0.06f, 0.15f)
        setRiderOffset(42f, -91f)
        setHitRect(140f, 50f)
        this.driverSitPoint = Point2(-30f * scale, -72f * scale)
        this.passengerSitPoint = Point2(-60f * scale, -72f * scale)
        movementFactor = landscapeScale * 0.0001f
        symbolNames = arrayOf("vespa-01", "vespa-02", "vespa-03", "vespa-04")
    }

    companion object
}
