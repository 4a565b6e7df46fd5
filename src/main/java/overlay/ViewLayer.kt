package overlay

import app.landscape2.LandscapePart

/** The top layer of a LandscapeView, above the landscape picture. */
class ViewLayer : LandscapePart()
