/*
 * Four accessors, one for each object the payment service graph exposes: HTTP client factory,
 * screen model, payment options and payment resources.
 */
package api

import network.http.HttpNetworkClientFactory
import payments.PaymentOptions
import payments.PaymentResources
import viewmodels.ScreenModel

/** What the payment service graph (app.di.ServiceComponent) offers. */
internal interface ServiceApi {
    fun httpNetworkClientFactory(): HttpNetworkClientFactory
    fun screenModel(): ScreenModel
    fun paymentOptions(): PaymentOptions
    fun paymentResources(): PaymentResources
}
