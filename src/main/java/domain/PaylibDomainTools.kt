/*
 * Lists what the payment library's domain code obtains from the graph that implements it:
 * trackers, user settings, session and sync parameters, profile and info sources, several stores,
 * cache storage, remote configuration and feature flags, each through its own accessor.
 */
package domain

import app.sync.AsyncStore
import cache.CacheStorage
import checkout.PaymentMethodSelector
import features.FeatureFlags
import info.InfoProvider
import network.NetworkStore
import params.SessionParams
import params.SyncParams
import profilerepo.ProfileRepo
import remoteconfig.RemoteConfig
import sessiontracking.SessionTracker
import store.ItemStore
import tracking.DeviceInfo
import tracking.RequestTracker
import usersettings.UserSettings

/** The payment library's domain tools (its invoices and purchases), as the domain graph (app.di2.AppComponent) offers them. */
interface PaylibDomainTools {
    fun getRequestTracker(): RequestTracker
    fun createUserSettings(): UserSettings
    fun createSessionParams(): SessionParams
    /**
     * The only accessor here whose result may be null, so callers must handle a missing account
     * store.
     */
    fun getAccountStore(): AsyncStore?
    fun getDeviceInfo(): DeviceInfo
    fun getSessionTracker(): SessionTracker
    fun createProfileRepo(): ProfileRepo
    fun getMetricsStore(): PaymentMethodSelector
    fun getCacheStorage(): CacheStorage
    fun getRemoteConfig(): RemoteConfig
    fun createInfoProvider(): InfoProvider
    fun getFeatureFlags(): FeatureFlags
    fun getNetworkStore(): NetworkStore
    fun getStorageClient(): ItemStore
    fun createSyncParams(): SyncParams
}
