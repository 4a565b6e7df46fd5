package village

import app.season.landscape.SeasonalLandscapePart

/**
 * The hills on the village horizon; they take the snow cover in winter.
 */
class HillsLandscape : SeasonalLandscapePart("hills", Float.NaN) {
    init {
        winterEnabled = true
    }
}
