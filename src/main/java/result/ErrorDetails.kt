package result

import androidx.annotation.StringRes

/** The error a result screen tells: a text, or a string resource (-1: none). */
sealed interface ErrorDetails {
    data class Text(val message: String?, val description: String?, val errorDetails: String?) : ErrorDetails
    data class MessageResource(val description: String?, @StringRes val resourceId: Int, val errorDetails: String?) : ErrorDetails
}
