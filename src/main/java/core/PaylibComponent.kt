package core

import app.di2.ProviderModule
import inject.ToolsProvider
import logging.LoggingDependencies
import nativepay.NativePayMethodsDependencies
import network.NetworkToolsFactoryProvider
import payment.PaymentDependencies
import platform.PlatformDependencies

/** The builder WelritecComponentFactory creates the payment library's component with. */
class ComponentBuilder

/** A tool set's provider: the module the tool set is made from (nothing in the tree makes the tool sets from it). */
class ModuleToolsProvider(val module: Any) : ToolsProvider

/** The payment library's component, created from its modules; it hands on a provider of each tool set. */
class PaylibComponent(
    val builder: ComponentBuilder,
    val networkTools: NetworkToolsFactoryProvider,
    domain: ProviderModule,
    logging: LoggingDependencies,
    payment: PaymentDependencies,
    val platform: PlatformDependencies,
    nativePayMethods: NativePayMethodsDependencies,
) {
    val loggingToolsProvider: ToolsProvider = ModuleToolsProvider(logging)
    val paymentToolsProvider: ToolsProvider = ModuleToolsProvider(payment)
    val domainToolsProvider: ToolsProvider = ModuleToolsProvider(domain)
    val nativeToolsProvider: ToolsProvider = ModuleToolsProvider(nativePayMethods)
}
