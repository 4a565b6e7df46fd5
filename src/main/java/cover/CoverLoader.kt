/*
 * Each load call starts its own background thread, which reads the picture and then posts back to
 * the main thread. There, loading turns false and result fires. dispose sets a flag that the
 * posted block checks, so a result arriving afterwards is dropped, and it removes all listeners.
 */
package cover

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import app.download.SnackTask
import app.system.SystemContext
import cardmodel.LandscapeCardData
import okhttp3.Request
import rs.core.event.ObservableValue
import rs.core.event.Signal
import rs.core.log
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import java.io.IOException

/**
 * Loads a landscape's full cover off the main thread: a built-in landscape's from the program's
 * assets (landscape/cover/<shortId>.jpg), a server landscape's photo from the landscape server.
 * [result] gets the picture, or null when there is none.
 */
class CoverLoader {
    val loading = ObservableValue(false)
    val result = Signal<Bitmap?>()
    private var disposed = false

    fun load(item: LandscapeCardData) {
        loading.value = true
        val main = Handler(Looper.getMainLooper())
        Thread {
            // Only IOException is caught, for example a missing asset or a failed request, and it
            // gives a null result.
            val bitmap = try {
                read(item)
            } catch (e: IOException) {
                log("CoverLoader", "no cover for ${item.landscapeId}: $e")
                null
            }
            main.post {
                // Skipped after dispose, so neither signal fires for a load still in flight.
                if (disposed) return@post
                loading.value = false
                result.dispatch(bitmap)
            }
        }.start()
    }

    fun dispose() {
        disposed = true
        loading.removeAll()
        result.removeAll()
    }

    private fun read(item: LandscapeCardData): Bitmap? {
        if (!LandscapeInfo.isRemote(item.landscapeId)) {
            val assets = SystemContext.requireInstance().appContext.assets
            return assets.open("landscape/cover/${item.shortId}.jpg").use { BitmapFactory.decodeStream(it) }
        }
        val request = Request.Builder().url(LandscapeServer.resolvePhotoFileUrl(item.shortId, "photo.jpg")).build()
        SnackTask.httpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            return response.body?.byteStream()?.let { BitmapFactory.decodeStream(it) }
        }
    }
}
