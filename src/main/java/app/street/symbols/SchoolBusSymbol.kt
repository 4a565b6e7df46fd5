/*
 * Sets up a school bus street object with a fixed size, scale, position and hit area, and hides
 * some of its seven kid figures at random. When colours are applied, the body takes the light
 * transform and only the visible kids take the dark one. Its reaction sound depends on variant.
 */
package app.street.symbols

import names.SymbolNames
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import random.RandomSource
import rs.lib.mp.pixi.colorTransform
import streetlife.StreetLife

class SchoolBusSymbol(streetLife: StreetLife) : StreetObject(streetLife, "SchoolBusSymbol") {

    companion object {
    }

    init {
        setWidth(386f)
        setHeight(23.2f)
        setScale(.1f, .1f)
        setPosition(178f, -39f)
        setHitRect(35f, 25f)
        slotNames = arrayOf(SymbolNames.nameAt(4))

        val cabin = getContainer().getChildByName("cabin") as DisplayObjectContainer
        val kids = cabin.getChildByName("kids") as DisplayObjectContainer
        // Each of k1 to k7 is checked separately, so different buses show different kids.
        for (i in 1..7) {
            kids.getChildByName("k$i").isVisible = RandomSource.nextValue() < 0.8
        }
    }

    protected override fun applyColorTransform(dob: DisplayObject) {
        val dc = dob as DisplayObjectContainer
        val body = dc.getChildByName("body")
        body.colorTransform = lightTransform
        val kids = dc.getChildByName("kids") as DisplayObjectContainer
        for (i in 1..7) {
            val dob = kids.getChildByName("k$i")
            // Hidden kids are skipped, so their transform is left unchanged.
            if (dob.isVisible) {
                dob.colorTransform = darkTransform
            }
        }
        body.colorTransform = lightTransform
    }

    override fun playReaction() {
        // Variant 1 plays applause, and any other value plays ouch.
        if (variant == 1) {
            playSound("bus_applause", 1f)
        } else {
            playSound("bus_ouch", 1f)
        }
    }
}
