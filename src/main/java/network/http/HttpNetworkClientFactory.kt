/*
 * Hands each config to NetworkClientCreator and returns the HttpNetworkClient it creates.
 */
package network.http

import networkapi.ClientConfig
import networkapi.NetworkClientFactory

internal class HttpNetworkClientFactory(private val factory: NetworkClientCreator) : NetworkClientFactory {

    override fun createClient(config: ClientConfig): HttpNetworkClient {
        return factory.create(config)
    }
}
