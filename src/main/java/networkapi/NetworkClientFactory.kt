package networkapi

/** Makes a NetworkClient for a ClientConfig. */
interface NetworkClientFactory {
    fun createClient(config: ClientConfig): NetworkClient
}
