/*
 * A landscape part for one hanging lantern: it owns a seasonal body child, shows either its on or
 * its off clip depending on rain, and drives a Stick that is created on attach and disposed on
 * detach, fed by the wind of its parent House.
 */
package app.house2

import app.landscape2.LandscapePart
import app.season.landscape.SeasonalLandscapePart
import id.UpdateDelta
import kotlin.random.Random
import physics.Stick
import rs.core.severe

class Lantern(path: String) : LandscapePart(path) {
    private lateinit var stick: Stick

    init {
        this.addChild2(SeasonalLandscapePart("body_mc", 400f))
    }

    private fun updateLight() {
        val host = this
        if (host.sprite == null) {
            severe("Lantern.updateLight(), mc missing")
            return
        }
        val isRain = host.context.weather.isRainy()
        val onMc = host.container.getChildByName("on_mc")
        val offMc = host.container.getChildByName("off_mc")
        if (isRain) {
            onMc.visible = true
            offMc.visible = false
            host.applyColor(onMc, 400f, "light")
        } else {
            onMc.visible = false
            offMc.visible = true
            host.applyGroundColor(offMc, 400f)
        }
    }

    private fun applyWindToStick() {
        val wind = (this.parent as House).wind
        // The stick takes the wind with its sign flipped, so a House wind of 3 becomes -3.
        val windX = -wind
        val fire = this.stick
        fire.setWind(windX)
    }

    override fun onAttach() {
        val fire = Stick(sprite)
        stick = fire
        // Length is 8 times a factor in [0.7, 1.0), so it lies between 5.6 and just under 8.
        fire.setLength((Random.nextFloat() * 0.3f + 0.7f) * 8f)
        fire.setDamping(0.98f)
        applyWindToStick()
    }

    override fun onDetach() {
        stick.dispose()
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (!delta.all && !delta.weather) return
        updateLight()
    }

    fun refreshStick() {
        applyWindToStick()
    }

    companion object
}
