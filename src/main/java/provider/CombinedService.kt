package provider

import logging.LoggingFormatter
import markers.MarkerOptions

/** A service of a log formatter and marker options (CombinedProvider); nothing calls a member of it. */
class CombinedService(val formatter: LoggingFormatter, val markerOptions: MarkerOptions)
