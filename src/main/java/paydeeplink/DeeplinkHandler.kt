package paydeeplink

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens a payment deep link in the app that handles it (or, when given, the link to open by URL instead). */
class DeeplinkHandler(private val context: Context) {
    fun processTransitUri(uri: String, openByUrl: String?): Boolean {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(openByUrl ?: uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }
}

/** Builds the bank apps' payment deep links. */
class PayDeeplinkFactory
