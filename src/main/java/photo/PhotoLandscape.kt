package photo

import app.landscape2.Landscape

/** A landscape made from a user's photo (with an optional sky mask); its view is a PhotoLandscapeView. */
abstract class PhotoLandscape : Landscape()
