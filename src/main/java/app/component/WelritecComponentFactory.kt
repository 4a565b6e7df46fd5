/*
 * Assembles a payment component from the caller's context, token provider, hooks and optional
 * settings, and returns its tool providers wrapped in a holder. create builds six dependency
 * modules. One SharedDependencyRegistry is given to the domain, payment and native pay modules,
 * and one LoggingInterceptorFactory is given to the logging and native pay modules, so those
 * modules hold the same objects. Each module passes through Checks before PaylibComponent is
 * constructed, and the four providers the component exposes are wrapped with ProviderUtils. Every
 * call makes new instances, and nothing is kept between calls.
 */
package app.component

import android.content.Context
import core.ComponentBuilder
import core.PaylibComponent
import app.di2.ProviderModule
import hooks.Hooks
import inject.Checks
import di.ProviderUtils
import logging.LoggerFactory
import logging.LoggingDependencies
import nativeconfig.NativeOptions
import nativepay.NativePayMethodsDependencies
import nativepaysource.NativePayMethodsSource
import network.ExternalToolsComponentBuilder
import network.LoggingInterceptorFactory
import network.NetworkToolsFactoryProvider
import network.SharedDependencyRegistry
import payments.PaymentOptions
import payment.PaymentDependencies
import platform.PlatformDependencies
import settings.LoggingSettings
import token.TokenProvider

internal object WelritecComponentFactory {

    /**
     * lifecycleHooks and paymentOptions are nullable but have no defaults, so callers must pass
     * them, even if only as null; loggingFlag reaches only the logging module.
     */
    fun create(
        appContext: Context,
        tokenProvider: TokenProvider,
        lifecycleHooks: Hooks?,
        mdmAuth: NativePayMethodsSource? = null,
        monitoringDependencies: LoggingSettings? = null,
        paymentOptions: PaymentOptions?,
        welritecLoggerFactory: LoggerFactory? = null,
        nativeOptions: NativeOptions? = null,
        loggingFlag: Boolean = false,
    ): ToolsProviderHolder {

        // This one instance built from monitoringDependencies is also passed to the native pay
        // module, so both modules receive the same factory.
        val loggerFactory = LoggingInterceptorFactory(monitoringDependencies)
        // The domain, payment and native pay modules are all built around this single registry
        // object rather than separate ones.
        val dependencyContainer = SharedDependencyRegistry()
        val welritecDomainDependencies = ContainerModule(dependencyContainer)
        val welritecLoggingDependencies =
            LoggingStandardDependencies(welritecLoggerFactory, loggerFactory, loggingFlag)
        val welritecPaymentDependencies = PaymentStandardDependencies(
            lifecycleHooks,
            paymentOptions,
            tokenProvider,
            dependencyContainer,
        )
        val welritecPlatformDependencies = PlatformStandardDependencies(appContext)
        val welritecNativePayMethodsDependencies =
            NativePayMethodsStandardModule(nativeOptions, loggerFactory, mdmAuth, dependencyContainer)

        // A fresh network tools provider is built on each create call instead of being supplied by
        // the caller.
        val externalWelritecNetworkToolsFactoryProvider = ExternalToolsComponentBuilder().build()

        val welritecNetworkToolsFactoryProvider = Checks.checkNotNull(externalWelritecNetworkToolsFactoryProvider)
        val domainDependencies = Checks.checkNotNull(welritecDomainDependencies)
        val loggingDependencies = Checks.checkNotNull(welritecLoggingDependencies)
        val paymentDependencies = Checks.checkNotNull(welritecPaymentDependencies)
        val platformDependencies = Checks.checkNotNull(welritecPlatformDependencies)
        val nativePayMethodsDependencies = Checks.checkNotNull(welritecNativePayMethodsDependencies)
        val componentBuilder = ComponentBuilder()

        // Every dependency has to be set before the component is created
        Checks.checkBuilderRequirement(welritecNetworkToolsFactoryProvider, NetworkToolsFactoryProvider::class.java)
        Checks.checkBuilderRequirement(domainDependencies, ProviderModule::class.java)
        Checks.checkBuilderRequirement(loggingDependencies, LoggingDependencies::class.java)
        Checks.checkBuilderRequirement(paymentDependencies, PaymentDependencies::class.java)
        Checks.checkBuilderRequirement(platformDependencies, PlatformDependencies::class.java)
        Checks.checkBuilderRequirement(nativePayMethodsDependencies, NativePayMethodsDependencies::class.java)

        // Construction comes only after every check above has run, and the modules are passed in
        // the order the constructor takes them.
        val welritecComponent = PaylibComponent(
            componentBuilder,
            welritecNetworkToolsFactoryProvider,
            domainDependencies,
            loggingDependencies,
            paymentDependencies,
            platformDependencies,
            nativePayMethodsDependencies
        )

        // The argument order must match the holder's parameters (logging, payment, domain,
        // native); every argument has the same ToolsProvider type, so swapping two of them would
        // still compile.
        return ToolsProviderHolder(
            ProviderUtils.wrap(welritecComponent.loggingToolsProvider),
            ProviderUtils.wrap(welritecComponent.paymentToolsProvider),
            ProviderUtils.wrap(welritecComponent.domainToolsProvider),
            ProviderUtils.wrap(welritecComponent.nativeToolsProvider)
        )
    }
}
