package sslconfig

import app.security.CertificatePins

/** What the HTTP client's TLS is built from: the certificate pins and the SSL context with its trust manager. */
class SslSettings(val pinning: CertificatePins, val sslProvider: SslProvider)
