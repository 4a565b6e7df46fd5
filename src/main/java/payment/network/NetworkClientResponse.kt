/*
 * Pairs a request with its raw JSON body, and toString prints both of them in full.
 */
package payment.network

data class NetworkClientResponse(
    val request: NetworkClientRequest,
    val jsonString: String
) {

    override fun toString(): String {
        return "NetworkClientResponse(request=$request, jsonString=$jsonString)"
    }
}
