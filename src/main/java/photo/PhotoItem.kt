package photo

import android.graphics.Bitmap
import yo.lib.mp.model.landscape.LandscapeInfo

/** A photo being made into a landscape: its picture, the mask drawn over it, and the landscape it belongs to. */
class PhotoItem(
    @JvmField val bitmap: Bitmap,
    @JvmField val overlay: Bitmap,
    @JvmField val document: LandscapeInfo,
)
