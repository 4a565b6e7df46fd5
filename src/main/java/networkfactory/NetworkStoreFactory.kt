package networkfactory

import location.LocationInfo
import logging.LoggerFactory
import network.NetworkStore
import providers.Provider

/** Makes the payment domain's network store for the location info given. */
class NetworkStoreFactory(private val locationInfo: Provider, private val loggerFactory: Provider) : Provider {
    override fun get(): Any = NetworkStore(locationInfo.get() as LocationInfo, loggerFactory.get() as LoggerFactory)
}
