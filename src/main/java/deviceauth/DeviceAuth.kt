/*
 * Asks the device's user to confirm themselves through the system biometric prompt and reports how
 * it ended as one value of a closed result hierarchy. DeviceAuth tells whether a check is possible
 * at all, and DeviceAuthenticator suspends its caller until the prompt ends, turning the cancel
 * button and each error code into Success or one Failure case.
 */
package deviceauth

import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import androidx.fragment.app.Fragment
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** What the device check asks the user: its title and the label of its cancel button. */
data class DeviceAuthPrompt(val title: String, val cancelLabel: String)

/** How the device check ended. */
sealed interface DeviceAuthResult {
    object Success : DeviceAuthResult
    sealed interface Failure : DeviceAuthResult {
        object Cancelled : Failure
        object Locked : Failure
        object Unknown : Failure
    }
}

/** Whether the device can check its user: it has a screen lock. */
class DeviceAuth(private val context: Context) {
    /**
     * False both when no KeyguardManager service is returned and when the device has no secure
     * lock set.
     */
    fun isAvailable(): Boolean = context.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true
}

/** Checks the device's user with the system's biometric prompt. */
class DeviceAuthenticator {
    suspend fun authenticate(fragment: Fragment, prompt: DeviceAuthPrompt): DeviceAuthResult = suspendCancellableCoroutine { done ->
        val executor = fragment.requireContext().mainExecutor
        val cancel = CancellationSignal()
        // Cancelling the calling coroutine cancels the signal handed to authenticate below, which
        // stops the system prompt too.
        done.invokeOnCancellation { cancel.cancel() }
        BiometricPrompt.Builder(fragment.requireContext())
            .setTitle(prompt.title)
            .setNegativeButton(prompt.cancelLabel, executor) { _, _ -> done.resume(DeviceAuthResult.Failure.Cancelled) }
            .build()
            .authenticate(cancel, executor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
                    done.resume(DeviceAuthResult.Success)

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = done.resume(when (errorCode) {
                    // Both cancel codes map to Cancelled, both lockout codes (temporary and
                    // permanent) to Locked, and every other code to Unknown.
                    BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, BiometricPrompt.BIOMETRIC_ERROR_CANCELED -> DeviceAuthResult.Failure.Cancelled
                    BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT -> DeviceAuthResult.Failure.Locked
                    else -> DeviceAuthResult.Failure.Unknown
                })
            })
    }
}
