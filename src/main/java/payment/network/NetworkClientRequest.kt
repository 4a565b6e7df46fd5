/*
 * Holds the RequestId of one request, stored under the field name b3.
 */
package payment.network

import tracing.RequestId

data class NetworkClientRequest(
    val b3: RequestId
)
