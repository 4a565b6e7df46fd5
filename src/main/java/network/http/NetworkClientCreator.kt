package network.http

import networkapi.ClientConfig

/** Makes the OkHttp-backed client for a config; HttpNetworkClientFactory hands each config to it. */
internal fun interface NetworkClientCreator {
    fun create(config: ClientConfig): HttpNetworkClient
}
