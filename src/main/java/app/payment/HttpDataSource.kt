package app.payment

/**
 *  Работа с платежной системой.
 *
 * @param [httpClient] Http-клиент {@see HttpClient2}
 * @param [deserializer] Десериалайзер {@see Deserializer}
 */
internal class HttpDataSource(
    val httpClient: HttpClient2,
    deserializer: Deserializer,
)
