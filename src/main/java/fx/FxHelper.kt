package fx

import village.VillageLandscape

/** Effects of a villager's scenes, drawn on the village landscape. */
class FxHelper(val landscape: VillageLandscape)
