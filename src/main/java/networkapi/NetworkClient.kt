package networkapi

import transport.HttpRequest

/** Sends one request and suspends until its answer arrives. */
interface NetworkClient {
    suspend fun send(request: HttpRequest): HttpResponse
}
