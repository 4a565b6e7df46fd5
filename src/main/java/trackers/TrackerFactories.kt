package trackers

import logging.LoggerFactory
import providers.Provider
import tracking.DeviceInfo
import tracking.RequestTracker

/*
 * The payment domain graph's tracker factories (app.di2.AppComponent). Nothing in the tree calls a
 * member of what they make, so each product holds what it is made from.
 */

/** The trackers' shared core: the logger factory they log through. */
class TrackerCoreFactory(val loggerFactory: Provider)

class RequestTrackerFactory(private val core: TrackerCoreFactory, private val loggerFactory: Provider) : Provider {
    override fun get(): Any = RequestTracker(core, loggerFactory.get() as LoggerFactory)
}

class DeviceInfoFactory(private val core: TrackerCoreFactory, private val loggerFactory: Provider) : Provider {
    override fun get(): Any = DeviceInfo(core, loggerFactory.get() as LoggerFactory)
}
