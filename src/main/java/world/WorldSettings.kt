package world

import rs.core.event.ObservableValue

/** World-wide settings of the arenas: world units per stride unit, and whether actors show their pivot spots. */
object WorldSettings {
    var distanceScale = 1f

    val showPivots = ObservableValue(false)
}
