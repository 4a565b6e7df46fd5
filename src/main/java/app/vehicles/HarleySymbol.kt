/*
 * A vehicle symbol with a 204-unit body and four symbol variants whose seat points scale with
 * landscapeVectorScale, so at scale 1 the driver sits at (-19.95, -21).
 */
package app.vehicles

import geometry.Point2
import street.StreetLife

class HarleySymbol(streetLife: StreetLife) : VehicleSymbol(streetLife, "HarleySymbol") {
    init {
        setBodyLength(204f)
        val scale = landscapeVectorScale * 0.35f
        this.driverSitPoint = Point2(-57f * scale, -60f * scale)
        this.passengerSitPoint = Point2(-85f * scale, -62f * scale)
        setAcceleration(0.06f, 0.15f)
        setRiderOffset(48f, -83f)
        setHitRect(120f, 40f)
        symbolNames = arrayOf("harley-01", "harley-02", "harley-03", "harley-04")
    }
}
