/*
 * Sets up a small street object with a fixed size and position, a random bug colour, and every
 * symbol name as a slot.
 */
package app.street.symbols

import names.SymbolNames
import streetlife.StreetLife
import util.ArrayUtil

class WvBugSymbol(streetLife: StreetLife) : StreetObject(streetLife, "WvBugSymbol") {

    init {
        setWidth(147f)
        setHeight(11.75f)
        setPosition(67f, -26f)
        color = ArrayUtil.pick(CardRepository.bugColors())
        slotNames = SymbolNames.allNames()
    }
}
