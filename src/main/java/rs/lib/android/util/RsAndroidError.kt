/*
 * Wraps an Android throwable as a non-recoverable RsError, keeping it as the cause.
 */
package rs.lib.android.util

import android.content.Context
import rs.core.RsError

open class RsAndroidError(cause: Throwable, message: String?) : RsError("androidError", message, cause.toString()) {
	init {
		initCause(cause)
	}

	open val isRecoverable: Boolean
		get() = false

	open fun onShowError(context: Context) {

	}
}
