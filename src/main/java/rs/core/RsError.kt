package rs.core

/** An error a task finishes with: an id the code checks, a message for people, details for logs. */
open class RsError(val id: String, message: String?, val details: String? = null) : Exception(message) {
    /** The message shown to the user. */
    val userMessage: String?
        get() = message

    /** One line for logs: id, message and details. */
    fun describe(): String = "$id: $message" + (details?.let { ", $it" } ?: "")
}
