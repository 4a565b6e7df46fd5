/*
 * Tints a scene part at distance 1500: "body" with the sunlight transform, an optional "snow"
 * child with the snow transform, and "lights" with the light transform. The "lights" child is
 * shown only when the daylight reports night. The work runs on attach and on all or light updates.
 */
package app.landscape.town

import app.landscape2.LandscapePart
import scene.UpdateDelta
import rs.lib.mp.pixi.DisplayUtil

class LightsLandscape(name: String) : LandscapePart(name) {

    init {
        setDistance(1500f)
    }

    override fun onAttach() {
        applyLights()
    }

    override fun onDetach() {
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (!delta.all && !delta.light) {
            return
        }

        applyLights()
    }

    private fun applyLights() {
        val isNight = context.daylight.isNight()
        val sunlight = stageRequired.getBodyColorTransform()
        context.updateColorTransform(sunlight, 1500f)

        val lampLight = stageRequired.getLightColorTransform()
        context.updateColorTransform(lampLight, 1500f, "light")

        // A part without a "lights" child throws here, before any tint is set.
        val lights = container.getChildByNameOrNull("lights") ?: error("no lights")
        DisplayUtil.setColorTransform2(container.getChildByNameOrNull("body"), sunlight)

        container.getChildByNameOrNull("snow")?.let { snow ->
            val snowTint = stageRequired.getSnowColorTransform()
            context.updateColorTransform(snowTint, 1500f, "snow")
            DisplayUtil.setColorTransform2(snow, snowTint)
        }

        // Visibility is updated every pass, so the lights hide again once night ends.
        lights.setVisible(isNight)

        // By day the hidden lights keep their last transform.
        if (!isNight) {
            return
        }

        DisplayUtil.setColorTransform2(lights, lampLight)
    }
}
