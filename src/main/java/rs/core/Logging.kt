package rs.core

private const val TAG = "rs"

fun mpLog(message: String) {
    android.util.Log.i(TAG, message)
}

/** A state the code does not expect; it is logged and the program goes on. */
fun severe(message: String) {
    android.util.Log.e(TAG, message)
}
