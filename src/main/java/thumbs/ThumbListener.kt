package thumbs

import com.squareup.picasso.Callback
import com.squareup.picasso.RequestCreator

/** Where a loaded thumbnail goes: the loader prepares it, shows the placeholder, then hands it the request. */
interface ThumbListener {
    fun prepare()

    fun showPlaceholder(resId: Int)

    fun loadImage(creator: RequestCreator, callback: Callback)
}
