package links

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import logging.Log

object ExternalLinks {
    /** Opens the link in the app that views it (the browser); nothing happens when there is none. */
    fun open(context: Context, uri: Uri) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Log.error(e)
        }
    }
}
