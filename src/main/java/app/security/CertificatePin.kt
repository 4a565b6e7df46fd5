package app.security

/** One pin: a host pattern as OkHttp's CertificatePinner reads it ("**.example.org") and the base64 SHA-256 of a certificate's public key. */
class CertificatePin(private val pattern: String, private val sha256: String) {
    fun pattern(): String = pattern

    /** The pin in OkHttp's form, "sha256/" and the base64 hash. */
    fun hash(): String = "sha256/$sha256"
}
