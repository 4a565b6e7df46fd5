package network.http

import providers.Provider

/** The payment service's request chain: the OkHttp client factory that the HTTP clients are built on. */
internal class RequestFactory(val paymentService: Provider)

internal class RequestHandler(val requestFactory: RequestFactory)

internal class RequestPipeline(val requestHandler: RequestHandler)

/** Makes the creator of the payment service's HTTP clients, each on the pipeline's OkHttp client factory. */
internal class NetworkClientFactory(private val pipeline: RequestPipeline) : Provider {
    override fun get(): Any = NetworkClientCreator { config ->
        HttpNetworkClient(pipeline.requestHandler.requestFactory.paymentService.get() as OkHttpClientFactory, config)
    }
}
