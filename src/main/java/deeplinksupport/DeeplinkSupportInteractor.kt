package deeplinksupport

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Whether an app on the device opens a payment deep link. */
class DeeplinkSupportInteractor(private val context: Context) {
    fun isDeeplinkSupported(uri: String): Boolean =
        Intent(Intent.ACTION_VIEW, Uri.parse(uri)).resolveActivity(context.packageManager) != null
}
