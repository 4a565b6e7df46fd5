/*
 * Holds the modifier that HttpNetworkClient reads its SSL settings through.
 */
package network.http

public class OkHttpClientFactory(
    public val okHttpClientModifier: OkHttpClientModifier,
)
