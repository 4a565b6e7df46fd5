/*
 * Base for street vehicles that carry a driver and a passenger as child Engineers, move on each
 * tick and change speed on tap. Both seat points are lateinit, so subclasses must set them in
 * their init before any rider is seated.
 */
package app.vehicles

import app.street.symbols.Variants
import geometry.Point2
import people.Engineer
import rs.lib.mp.pixi.PointerEvent
import street.StreetLife
import symbol.StreetSymbol
import random.RandomUtil

abstract class VehicleSymbol(streetLife: StreetLife, symbolName: String) :
    StreetSymbol(streetLife, symbolName, 0.35f) {
    private var driverRider: Engineer? = null
    private var passengerRider: Engineer? = null
    protected lateinit var driverSitPoint: Point2
    protected lateinit var passengerSitPoint: Point2
    private var tapCount = 0

    override fun onInit() {
        super.onInit()
        // -1 marks an unset variant, which is replaced by a random index over Variants.all().
        if (this.variant == -1) {
            variant = RandomUtil.nextIndex(Variants.all())
        }
    }

    fun seatDriver(man: Engineer) {
        // Seating the same rider again does nothing; a different rider replaces the old one, which
        // is disposed.
        if (driverRider === man) {
            return
        }
        driverRider?.dispose()
        driverRider = man
        man.setWorldX(driverSitPoint.values[0])
        man.setWorldY(driverSitPoint.values[1])
        addChild(man)
    }

    fun seatPassenger(man: Engineer) {
        if (passengerRider === man) {
            return
        }
        passengerRider?.dispose()
        passengerRider = man
        man.setWorldX(passengerSitPoint.values[0])
        man.setWorldY(passengerSitPoint.values[1])
        addChild(man)
    }

    override fun doDispose() {
        // Riders already disposed elsewhere are skipped, and the rest are disposed before the
        // symbol itself.
        if (driverRider != null && !driverRider!!.isDisposed) {
            driverRider!!.dispose()
        }
        if (passengerRider != null && !passengerRider!!.isDisposed) {
            passengerRider!!.dispose()
        }
        super.doDispose()
    }

    override fun doTap(e: PointerEvent) {
        super.doTap(e)
        // Successive taps cycle the speed through half, half and four times the base speed
        var speed = this.vx.toFloat()
        if (tapCount % 3 == 0) {
            speed /= 2f
        }
        if (tapCount % 3 == 1) {
            speed /= 2f
        }
        if (tapCount % 3 == 2) {
            speed *= 4f
        }
        this.speed = speed
        tapCount++
    }

    override fun tick(deltaMs: Long) {
        super.tick(deltaMs)
        // Movement and time advance only on frame 0.
        if (frameIndex != 0) {
            return
        }
        updateMovement(deltaMs.toFloat(), speed, movementFactor)
        updateTime(deltaMs.toFloat())
    }
}
