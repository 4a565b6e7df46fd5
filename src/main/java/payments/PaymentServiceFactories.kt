package payments

import android.content.Context
import app.security.CertificatePins
import network.http.OkHttpClientFactory
import network.http.OkHttpClientModifier
import providers.Provider
import sslconfig.SslProvider
import sslconfig.SslSettings

/** The payment client's settings: the certificate pins and the SSL provider (the context and logger factory are kept). */
class ClientSettingsFactory(val context: Provider, val loggerFactory: Provider) : Provider {
    override fun get(): Any = SslSettings(CertificatePins(), SslProvider())
}

/** The payment service's OkHttp client factory, from the payment client's modifier. */
class PaymentServiceFactory(val environment: Provider, private val paymentClient: Provider) : Provider {
    override fun get(): Any = OkHttpClientFactory(paymentClient.get() as OkHttpClientModifier)
}

/** The payment service's options (a new one for each call); nothing calls a member of them. */
class PaymentOptions

/** The payment service's resources of the context given; nothing calls a member of them. */
class PaymentResources(val context: Context)
