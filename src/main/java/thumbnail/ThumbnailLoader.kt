/*
 * Wraps the base loader's load2 with a listener that shows the placeholder and then runs the
 * Picasso request into one image view. Both finished loads and ThumbReadyEvents from the base
 * queue come out through onLoad.
 */
package thumbnail

import android.content.Context
import android.widget.ImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.RequestCreator
import rs.core.event.EventSignal
import rs.lib.mp.pixi.PointF
import state.ViewItem
import thumbs.LandscapeThumbnailLoader
import thumbs.ThumbListener

/**
 * Loads the organizer's landscape thumbnails into image views; onLoad is dispatched as each one
 * arrives (or a thumbnail made from a landscape's files is ready).
 */
class ThumbnailLoader(context: Context) : LandscapeThumbnailLoader(context) {
    val onLoad = EventSignal()

    /**
     * Reads and writes the base loader's placeholderId, which prepare shows before each load.
     */
    var placeholderResId: Int
        get() = placeholderId
        set(value) {
            placeholderId = value
        }

    private var animated = true

    init {
        // Each ThumbReadyEvent from the base loader's eventQueue is passed on through onLoad with
        // the event.
        eventQueue.add { e: ThumbReadyEvent -> onLoad.dispatch(e) }
    }

    fun setAnimated(value: Boolean) {
        animated = value
    }

    fun setSize(size: PointF) = setThumbnailSize(size)

    fun load(index: Int, item: ViewItem, view: ImageView) {
        load2(index, item, object : ThumbListener {
            override fun prepare() {
                view.setImageResource(placeholderId)
            }

            override fun showPlaceholder(resId: Int) {
                view.setImageResource(resId)
            }

            override fun loadImage(creator: RequestCreator, callback: Callback) {
                // With animation off, noFade keeps Picasso from fading the image in.
                val request = if (animated) creator else creator.noFade()
                request.into(view, object : Callback {
                    override fun onSuccess() {
                        // The base callback runs first, then onLoad is dispatched with no
                        // argument.
                        callback.onSuccess()
                        onLoad.dispatch()
                    }

                    // Errors reach only the base callback; onLoad is not dispatched.
                    override fun onError(e: Exception) = callback.onError(e)
                })
            }
        })
    }
}
