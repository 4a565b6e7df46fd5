package payments

import android.net.Uri
import deeplink.DeeplinkStatus

/**
 * What a bank app's return link asks of the sheet: follow the payment (no parameters), start the
 * purchase or not ("startPurchase"), act on the status it reports ("status"), or nothing it knows.
 */
sealed interface DeeplinkAction {
    object Purchase : DeeplinkAction
    data class Flag(val startPurchase: Boolean) : DeeplinkAction
    data class Status(val status: DeeplinkStatus) : DeeplinkAction
    object Unknown : DeeplinkAction

    companion object {
        fun of(uri: Uri): DeeplinkAction {
            val status = uri.getQueryParameter("status")
            val flag = uri.getQueryParameter("startPurchase")
            return when {
                status != null -> DeeplinkStatus.values().firstOrNull { it.name.equals(status + "_STATUS", ignoreCase = true) }
                    ?.let(::Status) ?: Unknown
                flag != null -> flag.toBooleanStrictOrNull()?.let(::Flag) ?: Unknown
                else -> Purchase
            }
        }
    }
}
