package yo.core.options

import platform.Platform
import rs.core.MpLogger
import runtime.DebugFlags
import time.Clock

object AppPrefs {

    @JvmStatic
    val activitySessionCount: Long
        get() = Platform.getPrefs().getLong("activity_session_count", 0L)

    @JvmStatic
    val isLocationOnboardingSeen: Boolean
        get() = Platform.getPrefs().readBoolean("pref_location_onboarding_seen")

    @JvmStatic
    fun setLocationOnboardingSeen(value: Boolean) {
        Platform.getPrefs().putBoolean("pref_location_onboarding_seen", value)
    }

    @JvmStatic
    fun setActivitySessionCount(value: Long) {
        Platform.getPrefs().putLong("activity_session_count", value)
    }

    @JvmStatic
    val launchCount: Long
        get() = Platform.getPrefs().getLong("launchCount", 0)

    @JvmStatic
    fun setLaunchCount(value: Long) {
        Platform.getPrefs().putLong("launchCount", value)
    }

    @JvmStatic
    fun setActivityStopTimestamp(value: Long) {
        // Timestamps are stored as formatted strings through putString, not as longs; the getter
        // must parse with the same Clock format.
        putString("activity_stop_timestamp", Clock.format(value))
    }

    @JvmStatic
    val activityStopTimestamp: Long
        get() = Clock.parse(Platform.getPrefs().readString("activity_stop_timestamp"))

    @JvmStatic
    fun setAppPauseTimestamp(value: Long) {
        putString("app_pause_timestamp", Clock.format(value))
    }

    @JvmStatic
    val appPauseTimestamp: Long
        get() = Clock.parse(Platform.getPrefs().readString("app_pause_timestamp"))

    @JvmStatic
    fun setAppDestroyTimestamp(value: Long) {
        putString("appDestroyTimestamp", Clock.format(value))
    }
    @JvmStatic
    val appDestroyTimestamp: Long
        get() = Clock.parse(Platform.getPrefs().readString("appDestroyTimestamp"))

    @JvmStatic
    val clientId: String?
        get() = Platform.getPrefs().readString("clientId")

    @JvmStatic
    fun setClientId(clientId: String?) {
        putString("clientId", clientId)
    }

    @JvmStatic
    val lastVersionCode: Int
        get() = Platform.getPrefs().getInt("last_version_code", -1)

    @JvmStatic
    fun setLastVersionCode(i: Int) {
        Platform.getPrefs().putInt("last_version_code", i)
    }

    val lastHomeCountryCode: String?
        get() = Platform.getPrefs().getString("last_home_country_code", null)

    fun setLastHomeCountryCode(value: String?) {
        // Skips the write when the stored value already matches, including when both are null.
        if (lastHomeCountryCode == value) return
        Platform.getPrefs().putString("last_home_country_code", value)
    }

    @JvmStatic
    fun setNextFilesPurgeGmt(value: Long) {
        putString("nextFilesPurgeGmt", Clock.format(value))
    }

    @JvmStatic
    val nextFilesPurgeGmt: Long
        get() = Clock.parse(Platform.getPrefs().readString("nextFilesPurgeGmt"))

    @JvmStatic
    fun setLastBannerProviders(value: String?) {
        putString("last_banner_providers", value);
    }

    @JvmStatic
    val lastBannerProviders: String?
        get() = Platform.getPrefs().getStringOrNull("last_banner_providers")

    @JvmStatic
    fun setLastGoodBannerProviderId(value: String?) {
        putString("last_good_banner_provider_id", value)
    }

    @JvmStatic
    val lastGoodBannerProviderId: String?
        get() = Platform.getPrefs().getStringOrNull("last_good_banner_provider_id")

    fun setLastRewardedProviders(value: String?) {
        putString("last_rewarded_providers", value)
    }

    val lastRewardedProviders: String?
        get() = Platform.getPrefs().getStringOrNull("last_rewarded_providers")

    fun setLastGoodRewardedProviderId(value: String?) {
        putString("last_good_rewarded_provider_id", value)
    }

    val lastGoodRewardedProviderId: String?
        get() = Platform.getPrefs().getStringOrNull("last_good_rewarded_provider_id")

    fun setLastAppOpenProviders(value: String?) {
        putString("last_app_open_providers", value)
    }

    val lastAppOpenProviders: String?
        get() = Platform.getPrefs().getStringOrNull("last_app_open_providers")

    fun setLastGoodAppOpenProviderId(value: String?) {
        putString("last_good_app_open_provider_id", value)
    }

    val lastGoodAppOpenProviderId: String?
        get() = Platform.getPrefs().getStringOrNull("last_good_app_open_provider_id")

    @JvmStatic
    fun setLastNativeProviders(value: String?) {
        putString("last_native_providers", value)
    }

    @JvmStatic
    val lastNativeProviders: String?
        get() = Platform.getPrefs().getStringOrNull("last_native_providers")

    @JvmStatic
    fun setLastGoodNativeProviderId(value: String?) {
        putString("last_good_native_provider_id", value)
    }

    @JvmStatic
    val lastGoodNativeProviderId: String?
        get() = Platform.getPrefs().getStringOrNull("last_good_native_provider_id")

    @JvmStatic
    fun setLastConnectedRootDomainId(value: String?) {
        putString("lastConnectedRootDomainId", value)
    }

    @JvmStatic
    fun setLastConnectedRootDomainTimestamp(value: Long) {
        putString("lastConnectedRootDomainTimestamp", Clock.format(value))
    }

    @JvmStatic
    val lastConnectedRootDomainId: String?
        get() = Platform.getPrefs().getStringOrNull("lastConnectedRootDomainId")

    @JvmField
    val refreshInterval = if (MpLogger.rd) 10000L else if (DebugFlags.enabled) 86400000L else 2592000000L

    @JvmStatic
    fun setNewLandscapesCheckGmt(value: Long) {
        Platform.getPrefs().putLong("new_landscapes_check_gmt", value)
    }

    @JvmStatic
    val newLandscapesCheckGmt: Long
        get() = Platform.getPrefs().readLong("new_landscapes_check_gmt")

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) {
        Platform.getPrefs().putBoolean(key, value)
    }

    @JvmStatic
    fun setNewLandscapesNotificationPending(value: Boolean) {
        putBoolean("new_landscapes_notification_pending", value)
    }

    @JvmStatic
    val isNewLandscapesNotificationPending: Boolean
        get() {
            return Platform.getPrefs().readBoolean("new_landscapes_notification_pending")
        }

    @JvmStatic
    fun setSavedAuthorLandscapeCounter(value: Long) {
        Platform.getPrefs().putLong("savedAuthorLandscapeCounter", value)
    }

    @JvmStatic
    val savedAuthorLandscapeCounter: Long
        get() {
            return Platform.getPrefs().getLong("savedAuthorLandscapeCounter", 0)
        }

    @JvmStatic
    val isAdsEnabled: Boolean
        get() {
            // Defaults to true, so ads stay enabled until "ads_enabled" is explicitly stored as
            // false.
            return Platform.getPrefs().getBoolean("ads_enabled", true)
        }

    @JvmStatic
    val isLandscapeMovedToStorage: Boolean
        get() = Platform.getPrefs().readBoolean("landscape_moved_to_storage")

    @JvmStatic
    fun setLandscapeMovedToStorage(value: Boolean) {
        putBoolean("landscape_moved_to_storage", value)
    }

    @JvmStatic
    fun putString(key: String, value: String?) {
        // A null value removes the key instead of storing null, so getters fall back to their
        // defaults or null.
        if (value != null) {
            Platform.getPrefs().putString(key, value)
        } else {
            Platform.getPrefs().remove(key)
        }
    }

    @JvmStatic
    var isAerisStationPrefixesMigrated: Boolean
        get() = Platform.getPrefs().readBoolean("fix_aeris_station_prefixes_migrated_2")
        set(value) {
            putBoolean("fix_aeris_station_prefixes_migrated_2", value)
        }

    @JvmStatic
    fun setUserRootDomain(value: String?) {
        putString("userRootDomain", value);
    }

    @JvmStatic
    fun getBoolean(key: String, value: Boolean): Boolean {
        return Platform.getPrefs().getBoolean(key, value)
    }

    @JvmStatic
    val userRootDomain: String?
        get() = Platform.getPrefs().getStringOrNull("userRootDomain")

    val isRemindRustoreSubUpgrade: Boolean
        get() = Platform.getPrefs().getBoolean("remind_rustore_sub_upgrade", true)

    fun setRemindRustoreSubUpgrade(value: Boolean) {
        putBoolean("remind_rustore_sub_upgrade", value)
    }

    fun setSubscriptionWelcomeTimestamp(value: Long) {
        putString("subscription_welcome_timestamp", Clock.format(value))
    }

    val subscriptionWelcomeTimestamp: Long
        get() = Clock.parse(Platform.getPrefs().readString("subscription_welcome_timestamp"))
}
