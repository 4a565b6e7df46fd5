package app.imagerequest

import android.graphics.drawable.Drawable
import android.widget.ImageView

/**
 * One image load: the view it is shown in, the key it is bound by, the drawables shown while it
 * loads and when it fails, and whether the loaded bitmap fades in over the fallback.
 */
class ImageRequest(
    val view: ImageView?,
    val key: String,
    val placeholder: Drawable? = null,
    val fallback: Drawable? = null,
    val crossFade: Boolean = false,
)
