package diagnostics

/** A failure as the payment sheet's logs describe it: its class and message. */
fun Throwable.describe(): String = "${this::class.java.simpleName}: $message"
