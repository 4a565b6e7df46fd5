/*
 * Verifies a purchase signature in three steps. verify turns away empty input, reads the Base64
 * public key into an RSA key through generatePublicKey, then decodes the signature and checks it
 * with SHA1withRSA over the signed data's UTF-8 bytes. A key that cannot be read comes out as
 * IOException, a bad or mismatched signature as false, and a missing algorithm as
 * RuntimeException.
 */
package rustore.billing

import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Checks that Play signed a purchase's JSON with the app's key (RSA with SHA-1, both Base64).
 */
object SignatureVerifier {
    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /**
     * False for empty input, a signature that is not Base64 or does not match. A key that cannot
     * be read throws IOException.
     */
    @Throws(IOException::class)
    fun verify(base64PublicKey: String, signedData: String, signature: String): Boolean {
        if (base64PublicKey.isEmpty() || signedData.isEmpty() || signature.isEmpty()) return false
        // The key is read before the signature is decoded, so a bad key throws IOException even
        // when the signature is malformed too.
        val key = generatePublicKey(base64PublicKey)
        val signatureBytes = try {
            // The basic decoder throws IllegalArgumentException on any character outside the
            // Base64 alphabet, line breaks included.
            Base64.getDecoder().decode(signature)
        } catch (e: IllegalArgumentException) {
            return false
        }
        return try {
            val verifier = Signature.getInstance(SIGNATURE_ALGORITHM)
            verifier.initVerify(key)
            // The check runs over exactly these UTF-8 bytes, so the data must be the same text
            // that was signed.
            verifier.update(signedData.toByteArray(Charsets.UTF_8))
            verifier.verify(signatureBytes)
        } catch (e: NoSuchAlgorithmException) {
            // A missing algorithm is a platform failure, not a bad purchase, so it is rethrown
            // unchecked instead of returning false.
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            // A key that cannot verify RSA signatures counts as a failed check.
            false
        } catch (e: SignatureException) {
            false
        }
    }

    @Throws(IOException::class)
    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        try {
            val decodedKey = Base64.getDecoder().decode(encodedPublicKey)
            // X509EncodedKeySpec expects the DER SubjectPublicKeyInfo encoding of the key.
            return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: IllegalArgumentException) {
            throw IOException("Invalid key: $e")
        } catch (e: InvalidKeySpecException) {
            throw IOException("Invalid key specification: $e")
        }
    }
}
