/*
 * Sets a request builder to DELETE with no body and returns that same builder, ready to be used as
 * the configuring step.
 */
package payment.network

import httpclient.HttpMethod

class DeleteRequestConfigurer : (WebRequestBuilder) -> WebRequestBuilder {

    override fun invoke(requestBuilder: WebRequestBuilder): WebRequestBuilder {
        requestBuilder.method = HttpMethod.DELETE
        requestBuilder.body = null
        return requestBuilder
    }
}
