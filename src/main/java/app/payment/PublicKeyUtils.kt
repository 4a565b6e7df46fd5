/*
 * Turns a PEM-style RSA public key string into a java.security.PublicKey by stripping the PEM
 * wrapping, Base64-decoding the body and reading it as an X.509 encoded key.
 */
package app.payment

import android.util.Base64
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

object PublicKeyUtils {

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun parsePublicKey(publicKey: PublicKey): java.security.PublicKey {
        // Strip line breaks and the PEM header and footer before Base64 decoding
        val publicKeyPEM = publicKey.value
            .replace("\\n".toRegex(), "")
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
        // Base64.decode throws IllegalArgumentException if the stripped text is not valid Base64.
        val encoded = Base64.decode(
            publicKeyPEM, Base64.DEFAULT
        )
        val keySpecX509 = X509EncodedKeySpec(encoded)
        // Bytes that decode but are not an X.509 RSA key fail here with InvalidKeySpecException.
        return KeyFactory.getInstance("RSA").generatePublic(keySpecX509)
    }
}
