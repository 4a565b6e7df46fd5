/*
 * Builds a bunny animal whose Spine skin is composed from a base colour, an optional decoration
 * and an ear style. Each of the three is an observable property, and its change handler
 * invalidates one shared Invalidator. The Invalidator's callback rebuilds the composite skin
 * unless the bunny has been disposed. onLoaded assigns all three from random tables chosen by
 * easterMode, so easterMode has to be set before the bunny loads.
 */
package village.bunny

import animal.Animal
import app.ids.RandomPicker
import app.ui.item.GuideItem
import rs.core.thread.Invalidator
import rs.lib.mp.spine.CppSpineCompositeSkin
import time.units.DelegateFactory
import kotlin.random.Random

/**
 * Reads the spawner's landscape5 at construction, so the spawner must already sit in a
 * VillageLandscape.
 */
class Bunny(part: BunnySpawner) : Animal(part.landscape5) {
    var easterMode: Boolean = false
    /**
     * Starts as the empty string, which rebuildSkin treats as no colour and leaves the bunny
     * without a composite skin.
     */
    private val skinColorDelegate = DelegateFactory.observable("") {
        this.onSkinColorChanged(it)
    }

    var skinColor: String by skinColorDelegate

    private val skinDecorationDelegate = DelegateFactory.observable<String?>(null) {
        this.onSkinDecorationChanged(it)
    }

    var skinDecoration: String? by skinDecorationDelegate

    private val areHangingEarsDelegate = DelegateFactory.observable(false) {
        this.onEarsChanged(it)
    }

    var areHangingEars: Boolean by areHangingEarsDelegate

    init {
        name = "bunny"
        isInteractive = true
        prefix = "rabbit"
        label = prefix
        slotNames = arrayOf("bunny.skel")
        scale = 0.3f
        defaultSkinName = "white"
        poseAnimation = "jump"
        isDirty = true
        stride = 50.0f
        val gi = GuideItem("jump")
        gi.title = null
        gi.subtitle = "jump"
        setGait(gi)
        setCanTurn(false)
        isInteractive = true
    }

    /**
     * Declared after init; the observable properties are first set in onLoaded, when this field
     * already exists.
     */
    private val skinUpdater = Invalidator({ refreshSkin() }, "skin")

    override fun onLoaded() {
        isVisible = true
        // Easter bunnies draw from normalSkinColors and other bunnies from plainSkinColors; the
        // strings drawn are skin names looked up in the skeleton.
        skinColor = (if (easterMode) normalSkinColors else plainSkinColors).pick() as String
        // Easter bunnies always get a decoration: the basket when the draw is below 0.2, an easter
        // colour otherwise. Other bunnies get an easter colour only when the draw is below 0.1,
        // and no decoration otherwise.
        skinDecoration = if (easterMode) {
            if (Random.nextFloat() < 0.2f) basketDecoration else easterSkinColors.pick() as String
        } else {
            if (Random.nextFloat() < 0.1f) easterSkinColors.pick() as String else null
        }
        // About one bunny in five gets hanging ears.
        areHangingEars = Random.nextFloat() < 0.2f
    }

    private fun onEarsChanged(areHangingEars: Boolean) {
        skinUpdater.invalidate()
    }

    private fun onSkinColorChanged(skinColor: String) {
        skinUpdater.invalidate()
    }

    private fun onSkinDecorationChanged(skinDecoration: String?) {
        skinUpdater.invalidate()
    }

    /**
     * Runs as the Invalidator callback and skips the rebuild for a disposed bunny, so its skeleton
     * is not touched.
     */
    private fun refreshSkin() {
        if (isDisposed) {
            return
        }
        rebuildSkin()
    }

    /**
     * Clears the current composite skin first, so an empty colour ends with none. Example: colour
     * grey, decoration easter/red and hanging ears give a skin named "grey, easter/red" combining
     * long_ear/grey and easter/red. Without a decoration the name reads "grey, null".
     */
    private fun rebuildSkin() {
        val skeleton = spine.skeleton
        setCompositeSkin(null)
        val color = skinColor
        if (color == "") {
            return
        }
        val compositeSkin = CppSpineCompositeSkin("$skinColor, $skinDecoration")
        val skinName = if (areHangingEars) "long_ear/$color" else color
        // A colour or ear variant missing from the skeleton throws, with the skin name as the
        // message.
        val skin = skeleton.findSkin(skinName) ?: throw IllegalStateException(skinName)
        compositeSkin.addSkin(skin)
        val decoration = skinDecoration
        if (decoration != null) {
            // A decoration missing from the skeleton also throws.
            compositeSkin.addSkin(skeleton.findSkin(decoration) ?: error("Required value was null."))
        }
        setCompositeSkin(compositeSkin)
    }

    companion object {
        private val basketDecoration = "easter/basket"
        private val easterSkinColors = RandomPicker(
            arrayOf(
                1.0f to "easter/red",
                1.0f to "easter/blue",
                0.2f to "easter/yellow",
                0.2f to "easter/green",
                0.1f to "easter/purple"
            )
        )
        private val normalSkinColors = RandomPicker(
            arrayOf(
                1.0f to "white",
                0.5f to "spotted",
                0.3f to "grey",
                0.1f to "black",
                0.05f to "red"
            )
        )
        private val plainSkinColors = RandomPicker(
            arrayOf(
                1.0f to "white",
                1.0f to "spotted",
                1.0f to "grey",
                1.0f to "black",
                0.4f to "red"
            )
        )
    }
}
