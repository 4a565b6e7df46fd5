/*
 * Shows a request's placeholder, bitmap or fallback drawable on its image view. Each method posts
 * its work to the view's message queue and drops it if tag -10002 no longer equals the request
 * key. A view rebound to another request therefore keeps the newer request's image. displayBitmap
 * reads and clears the flag that displayFallback sets.
 */
package app.imageloader

import app.imagerequest.ImageRequest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.TransitionDrawable

// Tag -10002 holds the key of the request bound to the view; tag -10001 marks that the fallback drawable is shown.
class ImageDisplayer(val context: Context) {
    fun displayPlaceholder(request: ImageRequest) {
        val view = request.view ?: return
        view.post {
            // The view is read again when the posted block runs, because it may be null by then.
            val imageView = request.view ?: return@post
            if ((imageView.getTag(-10002) as? String) != request.key) return@post
            request.placeholder?.let { imageView.setImageDrawable(it) }
        }
    }

    fun displayBitmap(bitmap: Bitmap, request: ImageRequest) {
        val view = request.view ?: return
        view.post {
            val imageView = request.view ?: return@post
            if ((imageView.getTag(-10002) as? String) != request.key) return@post
            val isFallback = imageView.getTag(-10001) as? Boolean ?: false
            imageView.setTag(-10001, null)
            val prev = imageView.drawable
            imageView.setImageDrawable(null)

            val newDrawable = BitmapDrawable(context.resources, bitmap)
            // The cross-fade runs only over a shown fallback. For example, if the fallback is
            // showing when the bitmap arrives, it fades into the bitmap over 300 ms.
            if (request.crossFade && isFallback) {
                if (prev != null) {
                    val td = TransitionDrawable(arrayOf(prev, newDrawable))
                    imageView.setImageDrawable(td)
                    td.startTransition(300)
                } else imageView.setImageDrawable(newDrawable)
            } else imageView.setImageDrawable(newDrawable)
        }
    }

    fun displayFallback(request: ImageRequest) {
        val view = request.view ?: return
        view.post {
            val imageView = request.view ?: return@post
            if ((imageView.getTag(-10002) as? String) != request.key) return@post
            request.fallback?.let { imageView.setImageDrawable(it); imageView.setTag(-10001, true) }
        }
    }
}
