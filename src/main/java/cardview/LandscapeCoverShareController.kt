/*
 * Builds a plain-text send intent and hands a chooser for it to onStartActivity, which the owner
 * must set before share; the activity passed in is not kept.
 */
package cardview

import android.app.Activity
import android.content.Intent
import cardmodel.LandscapeCardData
import commento.client.CommentoUrls
import i18n.Localizer

/** Shares a landscape from its card: its name and its link on the landscape server, through the chooser. */
class LandscapeCoverShareController(@Suppress("UNUSED_PARAMETER") activity: Activity) {
    var onError: ((String?) -> Unit)? = null
    var onProgress: ((Boolean) -> Unit)? = null
    var onStartActivity: ((Intent) -> Unit)? = null

    fun share(card: LandscapeCardData) {
        val info = card.info
        val name = if (info != null && info.hasManifest) info.manifest.name else null
        val link = CommentoUrls.landscapeUrl() + CommentoUrls.landscapePath(card.shortId)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        // The name and the link go on separate lines; without a manifest the text is only the
        // link.
        intent.putExtra(Intent.EXTRA_TEXT, listOfNotNull(name, link).joinToString("\n"))
        // With no start listener, as after dispose, share reports an error instead; if onError is
        // also null, nothing happens.
        val start = onStartActivity ?: return onError?.invoke(Localizer.translate("Error")) ?: Unit
        start(Intent.createChooser(intent, Localizer.translate("Share")))
    }

    fun dispose() {
        onError = null
        onProgress = null
        onStartActivity = null
    }
}
