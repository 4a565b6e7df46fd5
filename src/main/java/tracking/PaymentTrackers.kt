package tracking

import logging.LoggerFactory
import trackers.TrackerCoreFactory

/** The payment domain's request tracker (AppComponent.getRequestTracker); nothing calls a member of it. */
class RequestTracker(val core: TrackerCoreFactory, val loggerFactory: LoggerFactory)

/** The payment domain's device info (AppComponent.getDeviceInfo); nothing calls a member of it. */
class DeviceInfo(val core: TrackerCoreFactory, val loggerFactory: LoggerFactory)
