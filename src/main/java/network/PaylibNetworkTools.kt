package network

import sessions.SessionModel
import settings.LoggingSettings

/** The network logging of the payment library's logging and native modules, with the host's monitoring settings. */
class LoggingInterceptorFactory(val settings: LoggingSettings?)

/** The dependencies the payment library's modules share: the session config the host registers (nothing in the tree does). */
class SharedDependencyRegistry {
    var sessionConfig: SessionModel.Config? = null
}

/** The network tools of the payment library's component. */
class NetworkToolsFactoryProvider

class ExternalToolsComponentBuilder {
    fun build(): NetworkToolsFactoryProvider = NetworkToolsFactoryProvider()
}
