/*
 * Carries the SslSettings for the socket factory, trust manager and pins.
 */
package network.http

import sslconfig.SslSettings

public class OkHttpClientModifier(
    public val okHttpClientBuilderSslModifier: SslSettings,
)
