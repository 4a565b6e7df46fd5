/*
 * Tints a house sprite by the state of the house's interior light. When the light is on, the
 * sprite or its "body" and "snow" children get the light transform. When it is off, they get the
 * body and snow transforms, all at distance 225. Tints are recomputed on attach, on scene updates,
 * and on every change event from the interior light. The listener is added in onAttach and removed
 * in onDetach.
 */
package app.landscape.town

import rs.lib.mp.pixi.colorTransform
import building.HouseModel
import app.landscape2.LandscapePart
import scene.UpdateDelta
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class HouseTintLandscape(path: String, private val house: HouseModel) : LandscapePart(path) {

    override fun onInit() {
        setDistance(225f)
    }

    override fun onAttach() {
        house.getInterior().getLight().onChange.add(changeListener)
        refreshTints()
    }

    override fun onDetach() {
        house.getInterior().getLight().onChange.remove(changeListener)
    }

    /**
     * A full update and a light update both retint; other update kinds leave the tints alone.
     */
    override fun onUpdate(delta: UpdateDelta) {
        if (delta.all) {
            refreshTints()
            return
        }

        if (delta.light) {
            applyTints()
        }
    }

    private fun refreshTints() {
        applyTints()
    }

    private fun applyTints() {
        val isDayTime = house.getInterior().getLight().isOn
        val lightTransform = stageRequired.getBodyColorTransform()
        val lightContainerTransform = stageRequired.getLightColorTransform()
        // Starts by tinting the whole sprite; throws if no sprite is attached.
        var no : DisplayObject = sprite ?: error("Required value was null.")
        context.updateColorTransform(lightTransform, 225f)
        context.updateColorTransform(lightContainerTransform, 225f, "light")
        val c = no
        // A "snow" child splits the tint: snow is tinted on its own, and the target switches to
        // the required "body" child.
        if (c is DisplayObjectContainer) {
            val snow = container.getChildByNameOrNull("snow")
            if (snow != null) {
                if (isDayTime) {
                    snow.colorTransform = lightContainerTransform
                } else {
                    val snowTransform = stageRequired.getSnowColorTransform()
                    context.updateColorTransform(snowTransform, 225f, "snow")
                    snow.colorTransform = snowTransform
                }
                no = container.getChildByName("body")
            }
        }

        // The interior light being on picks the light transform; otherwise the target gets the
        // plain body transform.
        if (isDayTime) {
            no.colorTransform = lightContainerTransform
        } else {
            no.colorTransform = lightTransform
        }
    }

    /**
     * Any change event retints, whatever its payload.
     */
    private val changeListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            refreshTints()
        }
    }
}
