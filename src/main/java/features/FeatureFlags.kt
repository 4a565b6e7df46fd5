package features

import auth.AuthInfo
import logging.LoggerFactory

/** The payment domain's feature flags (AppComponent.getFeatureFlags); nothing calls a member of them. */
class FeatureFlags(val authInfo: AuthInfo, val loggerFactory: LoggerFactory)
