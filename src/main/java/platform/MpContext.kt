package platform

import android.content.Context

/** The Android context that ad networks build their views, loaders and sizes with. */
class MpContext(private val context: Context) {
    fun androidContext(): Context = context
}
