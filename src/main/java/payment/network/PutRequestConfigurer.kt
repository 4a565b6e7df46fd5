/*
 * Sets a builder to PUT with the body given at construction and returns that same builder for use
 * as the configuring step.
 */
package payment.network

import httpclient.HttpMethod

class PutRequestConfigurer(
    private val body: String
) : (WebRequestBuilder) -> WebRequestBuilder {

    override fun invoke(requestBuilder: WebRequestBuilder): WebRequestBuilder {
        requestBuilder.method = HttpMethod.PUT
        requestBuilder.body = body
        return requestBuilder
    }
}
