package network

import location.LocationInfo
import logging.LoggerFactory

/** The payment domain's network store (AppComponent.getNetworkStore); nothing calls a member of it. */
class NetworkStore(val locationInfo: LocationInfo, val loggerFactory: LoggerFactory)
