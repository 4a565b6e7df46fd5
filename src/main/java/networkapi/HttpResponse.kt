package networkapi

import transport.HttpRequest

/** The answer a NetworkClient gives to one request: status code, status message and body text. */
interface HttpResponse {
    val request: HttpRequest
    val code: Int
    val message: String
    val body: String?
}
