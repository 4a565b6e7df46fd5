/*
 * Sets up a taxi street object whose look depends on the night flag. At night it takes a fixed
 * colour and a skin list made of the symbol name plus three driver skins. By day it picks a random
 * taxi colour. Updating the lights shows the roof light and the checkers only at night.
 */
package app.street.symbols

import names.SymbolNames
import rs.lib.mp.pixi.colorTransform
import streetlife.StreetLife
import util.ArrayUtil

class TaxiSymbol(streetLife: StreetLife) : StreetObject(streetLife, "TaxiSymbol") {

    @JvmField
    var night = false

    init {
        setWidth(174f)
        setHeight(12.85f)
        setPosition(85f, -34f)
        slotNames = arrayOf(SymbolNames.nameAt(5))
    }

    override fun initAppearance() {
        if (night) {
            color = 0xffc000
            skins = arrayOf(
                SymbolNames.nameAt(5),
                "taxi_driver-01",
                "taxi_driver-02",
                "taxi_driver-03"
            )
        } else {
            // A value of -1 means no colour is chosen yet, so an earlier pick is kept.
            if (color == -1) {
                color = ArrayUtil.pick(CardRepository.taxiColors())
            }
        }
    }

    override fun updateLights() {
        super.updateLights()

        val taxiLight = getContainer().getChildByName("taxi_light")
        taxiLight.isVisible = night
        if (taxiLight.isVisible) {
            taxiLight.colorTransform = lightTransform
        }
        val checkers = getContainer().getChildByName("checkers")
        checkers.isVisible = night
        if (checkers.isVisible) {
            checkers.colorTransform = darkTransform
        }
    }
}
