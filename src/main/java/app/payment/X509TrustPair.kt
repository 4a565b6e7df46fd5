/*
 * Keeps an X.509 trust manager and Android's trust-manager extensions together as one value.
 */
package app.payment

import android.net.http.X509TrustManagerExtensions
import javax.net.ssl.X509TrustManager

internal data class X509TrustPair(
    val trustManager: X509TrustManager,
    val trustExtensions: X509TrustManagerExtensions,
)
