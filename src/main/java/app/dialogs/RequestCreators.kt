package app.dialogs

import android.graphics.Bitmap
import com.squareup.picasso.RequestCreator
import java.io.IOException

/** Blocking Picasso reads, off the main thread. */
object RequestCreators {
    /** The picture of the request, or null when it cannot be read. */
    fun getBitmap(request: RequestCreator): Bitmap? = try {
        request.get()
    } catch (e: IOException) {
        null
    }
}
