/*
 * Checks a Signature against the Base64 signature carried by the response, then either returns the
 * verified dependencies or logs and throws a signature exception.
 */
package app.payment

import android.util.Base64
import java.security.Signature
import kotlin.jvm.internal.Lambda
import ru.rustore.sdk.pay.model.RuStorePaymentException

internal class SignatureVerifier(
    private val publicKeyProvider: SignatureResponseDto,
    private val verifiedResult: SignatureDependencies,
    private val errorContext: ErrorHandler2,
) : Lambda<Any>(1), (Any) -> Any {

    override fun invoke(localSignature: Any): Any {
        val signature = localSignature as Signature
        // The string is encoded as UTF-8 and decoded with Base64.DEFAULT; malformed Base64 makes
        // decode throw IllegalArgumentException before verify runs.
        val result =
            signature.verify(Base64.decode(publicKeyProvider.signature.toByteArray(Charsets.UTF_8), Base64.DEFAULT))

        return if (result) {
            verifiedResult
        } else {
            val exception =
                RuStorePaymentException.RuStorePaySignatureException()
            errorContext.logger.invoke(exception)
            throw exception
        }
    }
}
