package photo

import app.landscape2.Landscape
import app.landscape2.LandscapeView
import graphics.RsBitmap
import rs.core.task.RsTask
import yo.lib.mp.model.landscape.LandscapeViewInfo

/**
 * The view of a photo landscape. mask is the sky mask read with the photo, one byte a pixel (0xFF
 * where the land is), null when there is none; photoLoadTask is the photo's load while it runs.
 */
open class PhotoLandscapeView(landscape: Landscape, info: LandscapeViewInfo) : LandscapeView(landscape, info) {
    var mask: RsBitmap? = null

    var photoLoadTask: RsTask? = null
}
