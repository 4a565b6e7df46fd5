package app.di

import android.content.Context
import logging.LoggerFactory
import network.http.OkHttpClientModifier
import providers.InstanceProvider
import providers.Provider
import sslconfig.SslSettings
import viewmodels.ScreenModel

/** The payment client's HTTP modifier, made from the client settings (SSL) on the first request. */
class PaymentClient(private val clientSettings: Provider) : Provider {
    override fun get(): Any = OkHttpClientModifier(clientSettings.get() as SslSettings)
}

/** Makes the payment service's screen model from the context and logger factory. */
class RadarViewModel(private val context: InstanceProvider, private val loggerFactory: InstanceProvider) : Provider {
    override fun get(): Any = ScreenModel(context.get() as Context, loggerFactory.get() as LoggerFactory)
}
