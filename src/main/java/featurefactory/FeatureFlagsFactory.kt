package featurefactory

import auth.AuthInfo
import features.FeatureFlags
import logging.LoggerFactory
import providers.Provider

/** Makes the payment domain's feature flags for the sign-in state given. */
class FeatureFlagsFactory(private val authInfo: Provider, private val loggerFactory: Provider) : Provider {
    override fun get(): Any = FeatureFlags(authInfo.get() as AuthInfo, loggerFactory.get() as LoggerFactory)
}
