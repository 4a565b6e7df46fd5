/*
 * Keeps the program's small persistent settings as named keys in Platform.prefs. Each value has a
 * getter that reads with a default and a setter that applies one edit right away. Counters and
 * flags are stored with putLong, putInt and putBoolean. Most timestamps are written through
 * Clock.format and read back through Clock.parse, so those keys hold strings. Nullable strings go
 * through putString, which removes the key for null, so their getters report null again. The
 * generic helpers putBoolean, getBoolean, setIntPref and setLongPref let callers use keys that are
 * not listed here.
 */
package yo.core.options

import platform.Platform
import rs.core.MpLogger
import debug.DebugFlags
import time.Clock

object AppPrefs {

    /**
     * Reads 0 until setActivitySessionCount stores a value. Nothing in this object increments it,
     * so callers read it, add to it and write it back.
     */
    @JvmStatic
    val activitySessionCount: Long
        get() = Platform.prefs.getLong("activity_session_count", 0L)

    @JvmStatic
    val isLocationOnboardingSeen: Boolean
        get() = Platform.prefs.getBoolean("pref_location_onboarding_seen", false)

    @JvmStatic
    fun setLocationOnboardingSeen(value: Boolean) {
        Platform.prefs.edit().putBoolean("pref_location_onboarding_seen", value).apply()
    }

    @JvmStatic
    fun setActivitySessionCount(value: Long) {
        Platform.prefs.edit().putLong("activity_session_count", value).apply()
    }

    @JvmStatic
    val launchCount: Long
        get() = Platform.prefs.getLong("launchCount", 0)

    @JvmStatic
    fun setLaunchCount(value: Long) {
        Platform.prefs.edit().putLong("launchCount", value).apply()
    }

    @JvmStatic
    fun setActivityStopTimestamp(value: Long) {
        // The key holds the string from Clock.format, not a long, so read it only through
        // activityStopTimestamp and its Clock.parse, never with getLong.
        putString("activity_stop_timestamp", Clock.format(value))
    }

    @JvmStatic
    val activityStopTimestamp: Long
        get() = Clock.parse(Platform.prefs.getString("activity_stop_timestamp", null))

    @JvmStatic
    fun setAppPauseTimestamp(value: Long) {
        putString("app_pause_timestamp", Clock.format(value))
    }

    @JvmStatic
    val appPauseTimestamp: Long
        get() = Clock.parse(Platform.prefs.getString("app_pause_timestamp", null))

    @JvmStatic
    fun setAppDestroyTimestamp(value: Long) {
        putString("appDestroyTimestamp", Clock.format(value))
    }
    @JvmStatic
    val appDestroyTimestamp: Long
        get() = Clock.parse(Platform.prefs.getString("appDestroyTimestamp", null))

    @JvmStatic
    val clientId: String?
        get() = Platform.prefs.getString("clientId", null)

    @JvmStatic
    fun setClientId(clientId: String?) {
        // Passing null deletes the key, after which clientId reads null again.
        putString("clientId", clientId)
    }

    @JvmStatic
    val lastVersionCode: Int
        get() = Platform.prefs.getInt("last_version_code", -1)

    @JvmStatic
    fun setLastVersionCode(i: Int) {
        Platform.prefs.edit().putInt("last_version_code", i).apply()
    }

    val lastHomeCountryCode: String?
        get() = Platform.prefs.getString("last_home_country_code", null)

    fun setLastHomeCountryCode(value: String?) {
        // Compares with the stored value first and skips the edit when they are equal, so storing
        // the same code again, or null when the key is absent, writes nothing.
        if (lastHomeCountryCode == value) return
        Platform.prefs.edit().putString("last_home_country_code", value).apply()
    }

    @JvmStatic
    fun setNextFilesPurgeGmt(value: Long) {
        putString("nextFilesPurgeGmt", Clock.format(value))
    }

    @JvmStatic
    val nextFilesPurgeGmt: Long
        get() = Clock.parse(Platform.prefs.getString("nextFilesPurgeGmt", null))

    /**
     * Banner, rewarded, app-open and native ads each keep two keys: a providers string and the id
     * of the last good provider. Both are removed when set to null.
     */
    @JvmStatic
    fun setLastBannerProviders(value: String?) {
        putString("last_banner_providers", value);
    }

    @JvmStatic
    val lastBannerProviders: String?
        get() = Platform.prefs.getString("last_banner_providers", null)

    @JvmStatic
    fun setLastGoodBannerProviderId(value: String?) {
        putString("last_good_banner_provider_id", value)
    }

    @JvmStatic
    val lastGoodBannerProviderId: String?
        get() = Platform.prefs.getString("last_good_banner_provider_id", null)

    fun setLastRewardedProviders(value: String?) {
        putString("last_rewarded_providers", value)
    }

    val lastRewardedProviders: String?
        get() = Platform.prefs.getString("last_rewarded_providers", null)

    fun setLastGoodRewardedProviderId(value: String?) {
        putString("last_good_rewarded_provider_id", value)
    }

    val lastGoodRewardedProviderId: String?
        get() = Platform.prefs.getString("last_good_rewarded_provider_id", null)

    fun setLastAppOpenProviders(value: String?) {
        putString("last_app_open_providers", value)
    }

    val lastAppOpenProviders: String?
        get() = Platform.prefs.getString("last_app_open_providers", null)

    fun setLastGoodAppOpenProviderId(value: String?) {
        putString("last_good_app_open_provider_id", value)
    }

    val lastGoodAppOpenProviderId: String?
        get() = Platform.prefs.getString("last_good_app_open_provider_id", null)

    @JvmStatic
    fun setLastNativeProviders(value: String?) {
        putString("last_native_providers", value)
    }

    @JvmStatic
    val lastNativeProviders: String?
        get() = Platform.prefs.getString("last_native_providers", null)

    @JvmStatic
    fun setLastGoodNativeProviderId(value: String?) {
        putString("last_good_native_provider_id", value)
    }

    @JvmStatic
    val lastGoodNativeProviderId: String?
        get() = Platform.prefs.getString("last_good_native_provider_id", null)

    /**
     * The root domain id and its timestamp live in separate keys, and each setter writes only its
     * own key, so both must be set to keep them in step. Only the id has a getter here.
     */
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
        get() = Platform.prefs.getString("lastConnectedRootDomainId", null)

    /**
     * Chosen once, when AppPrefs is first initialized: 10000 when MpLogger.rd is true, otherwise
     * 86400000 when DebugFlags.isDebug is set, otherwise 2592000000. The last value is above
     * Int.MAX_VALUE (2147483647), so the field must stay Long.
     */
    @JvmField
    val refreshInterval = if (MpLogger.rd) 10000L else if (DebugFlags.isDebug) 86400000L else 2592000000L

    @JvmStatic
    fun setNewLandscapesCheckGmt(value: Long) {
        // Stored with putLong, unlike the string-formatted timestamps above, so it is read with
        // getLong and reads 0 when never stored.
        Platform.prefs.edit().putLong("new_landscapes_check_gmt", value).apply()
    }

    @JvmStatic
    val newLandscapesCheckGmt: Long
        get() = Platform.prefs.getLong("new_landscapes_check_gmt", 0L)

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) {
        Platform.prefs.edit().putBoolean(key, value).apply()
    }

    @JvmStatic
    fun setNewLandscapesNotificationPending(value: Boolean) {
        putBoolean("new_landscapes_notification_pending", value)
    }

    @JvmStatic
    val isNewLandscapesNotificationPending: Boolean
        get() {
            return Platform.prefs.getBoolean("new_landscapes_notification_pending", false)
        }

    @JvmStatic
    fun setSavedAuthorLandscapeCounter(value: Long) {
        Platform.prefs.edit().putLong("savedAuthorLandscapeCounter", value).apply()
    }

    @JvmStatic
    val savedAuthorLandscapeCounter: Long
        get() {
            return Platform.prefs.getLong("savedAuthorLandscapeCounter", 0)
        }

    @JvmStatic
    val isAdsEnabled: Boolean
        get() {
            // Defaults to true, so ads count as enabled until false is stored under ads_enabled.
            // No setter for this key appears in this object.
            return Platform.prefs.getBoolean("ads_enabled", true)
        }

    @JvmStatic
    var isLandscapeMovedToStorage: Boolean
        get() = Platform.prefs.getBoolean("landscape_moved_to_storage", false)
        /**
         * The property's default JVM setter name would be setLandscapeMovedToStorage, which
         * clashes with the function below of the same signature. The JvmName gives the setter
         * another JVM name, while Kotlin code still assigns the property.
         */
        @JvmName("landscapeMovedToStorage")
        set(value) = setLandscapeMovedToStorage(value)

    @JvmStatic
    fun setLandscapeMovedToStorage(value: Boolean) {
        putBoolean("landscape_moved_to_storage", value)
    }

    /**
     * These write arbitrary keys, so read them back with the matching getInt or getLong type.
     */
    @JvmStatic
    fun setIntPref(key: String, value: Int) {
        Platform.prefs.edit().putInt(key, value).apply()
    }

    @JvmStatic
    fun setLongPref(key: String, value: Long) {
        Platform.prefs.edit().putLong(key, value).apply()
    }

    /** The photo-landscape tip has been shown through to its end. */
    fun isPhotoTipShown(): Boolean = Platform.prefs.getBoolean("photo_tip_shown", false)

    @JvmStatic
    fun putString(key: String, value: String?) {
        // Null deletes the key instead of storing it, so getters with a null default see the value
        // as unset.
        if (value != null) {
            Platform.prefs.edit().putString(key, value).apply()
        } else {
            Platform.prefs.edit().remove(key).apply()
        }
    }

    @JvmStatic
    var isAerisStationPrefixesMigrated: Boolean
        get() = Platform.prefs.getBoolean("fix_aeris_station_prefixes_migrated_2", false)
        set(value) {
            putBoolean("fix_aeris_station_prefixes_migrated_2", value)
        }

    @JvmStatic
    fun setUserRootDomain(value: String?) {
        putString("userRootDomain", value);
    }

    @JvmStatic
    fun getBoolean(key: String, value: Boolean): Boolean {
        return Platform.prefs.getBoolean(key, value)
    }

    @JvmStatic
    val userRootDomain: String?
        get() = Platform.prefs.getString("userRootDomain", null)

    val isRemindRustoreSubUpgrade: Boolean
        get() = Platform.prefs.getBoolean("remind_rustore_sub_upgrade", true)

    fun setRemindRustoreSubUpgrade(value: Boolean) {
        putBoolean("remind_rustore_sub_upgrade", value)
    }

    fun setSubscriptionWelcomeTimestamp(value: Long) {
        putString("subscription_welcome_timestamp", Clock.format(value))
    }

    val subscriptionWelcomeTimestamp: Long
        get() = Clock.parse(Platform.prefs.getString("subscription_welcome_timestamp", null))

    /** Whether ads may be requested on this device (off once the user turned them off). */
    fun shouldRequestAds(): Boolean = Platform.prefs.getBoolean("should_request_ads", true)

    /** Whether the sale feature with this remote-config id was switched on for the user. */
    fun isFeatureActive(featureId: String): Boolean = Platform.prefs.getBoolean("feature_active_$featureId", false)

    /** When the program went to the background; 0 when it has come back since. */
    @JvmStatic
    fun setBackgroundTimestamp(value: Long) {
        // Stored as a long, unlike the string-formatted timestamps elsewhere in this object.
        Platform.prefs.edit().putLong("background_timestamp", value).apply()
    }

    /**
     * Reads 0 when the key was never stored or after setBackgroundTimestamp(0).
     */
    @JvmStatic
    val backgroundTimestamp: Long
        get() = Platform.prefs.getLong("background_timestamp", 0L)
}
