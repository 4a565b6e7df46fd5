package shore

import app.season.landscape.SeasonalLandscapePart

/** The shore of the sea in the landscape's picture, dressed for the season. */
class ShoreLayer : SeasonalLandscapePart("shore_mc", 500f)
