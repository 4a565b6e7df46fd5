package app.payment

/**
 * Holds the HTTP client and the deserializer.
 */
class NetworkDependencies(
    val httpClient: HttpClient,
    val deserializer: JsonDeserializer,
)
