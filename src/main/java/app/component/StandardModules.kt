/*
 * Implements the payment library's dependency interfaces as plain holders of their constructor
 * values, with ContainerModule's config lookup as the only code beyond storage. Three holders take
 * a SharedDependencyRegistry and two take a LoggingInterceptorFactory, so one instance of each can
 * be shared across several modules.
 */
package app.component

import android.content.Context
import app.di2.ProviderModule
import hooks.Hooks
import logging.LoggerFactory
import logging.LoggingDependencies
import nativeconfig.NativeOptions
import nativepay.NativePayMethodsDependencies
import nativepaysource.NativePayMethodsSource
import network.LoggingInterceptorFactory
import network.SharedDependencyRegistry
import payment.PaymentDependencies
import payments.PaymentOptions
import platform.PlatformDependencies
import sessions.SessionModel
import token.TokenProvider

/* The modules WelritecComponentFactory creates the payment library's component with, each holding what it is given. */

/** The domain module: the session config registered in the shared registry. */
class ContainerModule(val registry: SharedDependencyRegistry) : ProviderModule {
    /**
     * Reads registry.sessionConfig on every call instead of keeping a copy, so a config registered
     * later is still seen, and a null config is passed straight through.
     */
    override fun getConfig(): SessionModel.Config? = registry.sessionConfig
}

class LoggingStandardDependencies(
    val loggerFactory: LoggerFactory?,
    val interceptorFactory: LoggingInterceptorFactory,
    val loggingFlag: Boolean,
) : LoggingDependencies

/**
 * Hooks and payment options may be null; the token provider and registry are required.
 */
class PaymentStandardDependencies(
    val lifecycleHooks: Hooks?,
    val paymentOptions: PaymentOptions?,
    val tokenProvider: TokenProvider,
    val registry: SharedDependencyRegistry,
) : PaymentDependencies

class PlatformStandardDependencies(val appContext: Context) : PlatformDependencies

/**
 * Options and source may be null; the interceptor factory and registry can be the same instances
 * the logging and payment holders get.
 */
class NativePayMethodsStandardModule(
    val nativeOptions: NativeOptions?,
    val interceptorFactory: LoggingInterceptorFactory,
    val source: NativePayMethodsSource?,
    val registry: SharedDependencyRegistry,
) : NativePayMethodsDependencies
