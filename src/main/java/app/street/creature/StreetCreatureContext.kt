/*
 * Wraps a StreetLife as a creature context by copying its view, landscape and stage; a null stage
 * throws.
 */
package app.street.creature

import creature.CreatureContext
import street.StreetLife

class StreetCreatureContext(val streetLife: StreetLife) : CreatureContext() {

    init {
        setLandscapeView(streetLife.landscapeView)
        setLandscape(streetLife.landscape)
        setStage(checkNotNull(streetLife.stage))
    }
}
