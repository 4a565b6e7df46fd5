/*
 * Builds one line such as "IOException: timeout by SocketException", recursing through each cause
 * and leaving out null messages.
 */
package app.errors

fun Throwable.describeThrowable(): String {
    val message: String? = if (message != null) ": ${message}" else null
    val cause: String? = if (cause != null) " by ${cause!!.describeThrowable()}" else null
    return listOfNotNull(
        this::class.simpleName.toString(),
        message,
        cause
    ).joinToString("")
}
