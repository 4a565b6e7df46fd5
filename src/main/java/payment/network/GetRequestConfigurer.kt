/*
 * Stateless singleton that sets a builder's method to GET, leaves its body and other fields
 * untouched, and returns it.
 */
package payment.network

import httpclient.HttpMethod

object GetRequestConfigurer : (WebRequestBuilder) -> WebRequestBuilder {

    override fun invoke(requestBuilder: WebRequestBuilder): WebRequestBuilder {
        requestBuilder.method = HttpMethod.GET
        return requestBuilder
    }
}
