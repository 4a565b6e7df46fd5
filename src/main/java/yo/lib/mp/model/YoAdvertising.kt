/*
 * Picks which ad networks serve the app and translates AdMob-style unit ids into each network's
 * ids. composeAdProviderQueue builds the provider queue from the selected location's info, license
 * estimates, the locale and a Russian-network flag, and it enables every provider it returns.
 * initToUseRussianNetwork sets that flag, and ruProviders is computed once, on first use, from the
 * "ru_ad_providers" config string. resolveUnitId turns an AdMob block id into the id for a given
 * network and switches to test ids when IS_TESTING is on, using the companion maps and
 * mapYandexBlockId.
 */
package yo.lib.mp.model

import ads.AdProvider
import ads.core.ConsentControllerBase
import i18n.Localizer
import app.location.LocationInfoCache
import platform.Platform
import platform.Store
import rs.core.MpLogger
import logging.Log
import yo.lib.mp.model.ad.AppOpenAdOwner
import yo.lib.mp.model.ad.InterstitialOwner
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.ad.RewardedVideoOwner
import yo.lib.mp.model.ad.YoAdvertisingAccess

class YoAdvertising {

    companion object {

        @JvmField
        val IS_TESTING = MpLogger.rd

        /**
         * Maps each production AdMob id to its test id. resolveUnitId needs an entry here for any
         * id it resolves in test mode, otherwise checkNotNull throws.
         */
        val admobUnitIdToTestIdMap = buildMap {
            put(ADMOB_BANNER_ID, ADMOB_TEST_BANNER_ID)
            put(ADMOB_BANNER_RADAR_ID, ADMOB_TEST_BANNER_ID)
            put(ADMOB_INTERSTITIAL_ID, ADMOB_TEST_INTERSTITIAL_ID)
            put(ADMOB_APP_OPEN_ID, ADMOB_TEST_APP_OPEN_ID)
            put(ADMOB_LANDSCAPE_REWARDED_VIDEO_ID, ADMOB_TEST_REWARDED_ID)
            put(ADMOB_EXIT_NATIVE_ID, ADMOB_TEST_NATIVE_ID)
            put(ADMOB_NATIVE_LOCATION_SEARCH_ID, ADMOB_TEST_NATIVE_ID)
        }

        /**
         * Holds per-network replacement ids, keyed by network id. Test AdMob ids are keys too, so
         * test-mode lookups resolve. ADMOB_TEST_ADAPTIVE_BANNER_ID holds the same string as
         * ADMOB_TEST_BANNER_ID, so a test-mode banner on myTarget resolves to the adaptive test
         * slot.
         */
        private val networkToUnitMap = buildMap<String, Map<String, String>> {
            put("huawei", buildMap {
                put(ADMOB_BANNER_ID, HUAWEI_BANNER_ID)
                put(ADMOB_BANNER_RADAR_ID, HUAWEI_BANNER_ID)
                put(ADMOB_INTERSTITIAL_ID, HUAWEI_INTERSTITIAL_ID)
                put(ADMOB_LANDSCAPE_REWARDED_VIDEO_ID, HUAWEI_LANDSCAPE_REWARDED_VIDEO_ID)
                put(ADMOB_EXIT_NATIVE_ID, HUAWEI_EXIT_NATIVE_ID)
                put(ADMOB_TEST_BANNER_ID, HUAWEI_TEST_BANNER_ID)
                put(ADMOB_TEST_INTERSTITIAL_ID, HUAWEI_TEST_INTERSTITIAL_ID)
                put(ADMOB_TEST_REWARDED_ID, HUAWEI_TEST_REWARDED_ID)
                put(ADMOB_TEST_NATIVE_ID, HUAWEI_TEST_NATIVE_ID)
            })
            put("myTarget", buildMap {
                put(ADMOB_BANNER_ID, MY_TARGET_BANNER_SLOT_ID_1.toString())
                put(ADMOB_BANNER_RADAR_ID, MY_TARGET_RADAR_BANNER_SLOT_ID.toString())
                put(ADMOB_LANDSCAPE_REWARDED_VIDEO_ID, MY_TARGET_REWARDED_SLOT_ID.toString())
                put(ADMOB_EXIT_NATIVE_ID, MY_TARGET_NATIVE_SLOT_ID_1.toString())
                put(ADMOB_NATIVE_LOCATION_SEARCH_ID, MY_TARGET_NATIVE_LOCATION_SEARCH_ID.toString())
                put(ADMOB_TEST_ADAPTIVE_BANNER_ID, MY_TARGET_TEST_ADAPTIVE_BANNER_SLOT_ID.toString())
                put(ADMOB_TEST_REWARDED_ID, MY_TARGET_TEST_REWARDED_SLOT_ID.toString())
                put(ADMOB_TEST_NATIVE_ID, MY_TARGET_TEST_NATIVE_SLOT_ID.toString())
            })
        }

        const val ADMOB_BANNER_ID = "your-admob-banner-id"
        const val ADMOB_BANNER_RADAR_ID = ""
        const val ADMOB_TEST_BANNER_ID = "ca-app-pub-3940256099942544/9214589741"
        const val ADMOB_INTERSTITIAL_ID = "your-admob-interstitial-id"
        const val ADMOB_TEST_INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712"
        const val ADMOB_LANDSCAPE_REWARDED_VIDEO_ID = "your-admob-landscape-rewarded-video-id"

        @Suppress("unused")
        const val ADMOB_TEST_REWARDED_ID = "ca-app-pub-3940256099942544/5224354917"

        const val ADMOB_EXIT_NATIVE_ID = "your-admob-exit-native-id"
        const val ADMOB_NATIVE_LOCATION_SEARCH_ID = "your-admob-native-location-search-id"
        const val ADMOB_TEST_NATIVE_ID = "ca-app-pub-3940256099942544/2247696110"
        const val ADMOB_TEST_APP_OPEN_ID = "ca-app-pub-3940256099942544/9257395921"
        const val ADMOB_APP_OPEN_ID = "your-admob-app-open-id"
        const val ADMOB_TEST_ADAPTIVE_BANNER_ID = "ca-app-pub-3940256099942544/9214589741"

        @Suppress("unused")
        const val ADMOB_TEST_FIXED_BANNER_ID = "ca-app-pub-3940256099942544/6300978111"

        @Suppress("SpellCheckingInspection")
        const val HUAWEI_BANNER_ID = "your-huawei-banner-id"

        @Suppress("SpellCheckingInspection")
        const val HUAWEI_INTERSTITIAL_ID = "your-huawei-interstitial-id"

        @Suppress("SpellCheckingInspection")
        const val HUAWEI_LANDSCAPE_REWARDED_VIDEO_ID = "your-huawei-landscape-rewarded-video-id"

        @Suppress("SpellCheckingInspection")
        const val HUAWEI_EXIT_NATIVE_ID = "your-huawei-exit-native-id"

        @Suppress("SpellCheckingInspection")
        const val HUAWEI_TEST_BANNER_ID = "testw6vs28auh3"

        @Suppress("SpellCheckingInspection")
        const val HUAWEI_TEST_INTERSTITIAL_ID = "testb4znbuh3n2"

        @Suppress("SpellCheckingInspection")
        const val HUAWEI_TEST_REWARDED_ID = "testx9dtjwj8hp"

        @Suppress("SpellCheckingInspection")
        const val HUAWEI_TEST_NATIVE_ID = "testy63txaom86"

        const val MY_TARGET_BANNER_SLOT_ID = 380512
        const val MY_TARGET_BANNER_SLOT_ID_1 = MY_TARGET_BANNER_SLOT_ID
        const val MY_TARGET_NATIVE_SLOT_ID = 389931
        const val MY_TARGET_NATIVE_SLOT_ID_1 = MY_TARGET_NATIVE_SLOT_ID
        const val MY_TARGET_RADAR_BANNER_SLOT_ID = 491112
        const val MY_TARGET_BANNER_SLOT_ID_2 = MY_TARGET_RADAR_BANNER_SLOT_ID
        const val MY_TARGET_REWARDED_SLOT_ID = 389934
        const val MY_TARGET_NATIVE_LOCATION_SEARCH_ID = 492817
        const val MY_TARGET_NATIVE_SLOT_ID_2 = MY_TARGET_NATIVE_LOCATION_SEARCH_ID
        const val MY_TARGET_TEST_ADAPTIVE_BANNER_SLOT_ID = 794557
        const val MY_TARGET_TEST_REWARDED_SLOT_ID = 45101
        const val MY_TARGET_TEST_NATIVE_SLOT_ID = 6590

        @Suppress("unused")
        const val MINTEGRAL_BANNER_ID = "your-mintegral-banner-id"

        const val ADMOB_PUBLISHER_ID = "your-admob-publisher-id"
    }

    @Suppress("MemberVisibilityCanBePrivate")
    lateinit var interstitialOwner: InterstitialOwner
    @Suppress("MemberVisibilityCanBePrivate")
    lateinit var appOpenOwner: AppOpenAdOwner
    lateinit var nativeSplashOwner: NativeSplashAdOwner
    lateinit var rewardedVideoOwner: RewardedVideoOwner
    /**
     * Null means there is no consent gate: canRequestAds and personizedAdsAllowed then return
     * true, while requestConsentController throws.
     */
    var consentController: ConsentControllerBase? = null
    var myTargetAdvertising: AdProvider? = null
    var yandexAdvertising: AdProvider? = null
    var toUseRussianNetwork = false
        private set
    /**
     * Built once, on first read, so myTargetAdvertising and yandexAdvertising must be set before
     * then or checkNotNull throws. Each name is trimmed and removed from the map when it matches,
     * which keeps config order, drops unknown names and uses each provider at most once. For
     * example, "yandex, myTarget, yandex" gives [yandex, myTarget], and a missing or empty config
     * gives an empty array.
     */
    val ruProviders: Array<AdProvider> by lazy {
        val s = YoModel.remoteConfig.getString("ru_ad_providers") ?: ""
        val map = mutableMapOf<String, AdProvider>("myTarget" to checkNotNull(myTargetAdvertising), "yandex" to checkNotNull(yandexAdvertising))
        s.split(",").mapNotNull {
            map.remove(it.trim())
        }.toTypedArray()
    }


    fun areAppOpenAdsEnabled(): Boolean {
        // With debug logging on, app open ads are enabled whatever the config says.
        if (MpLogger.rd) return true
        val model = YoModel
        val enabled = model.remoteConfig.getBoolean("app_open_ads")
        // Both the general flag and the flag for the active network must be set. Any other network
        // id disables app open ads.
        return when (checkNotNull(YoAdvertisingAccess.advertising).id) {
            "yandex" -> enabled && model.remoteConfig.getBoolean("app_open_yandex")
            "admob" -> enabled && model.remoteConfig.getBoolean("app_open_admob")
            else -> false
        }
    }

    /**
     * The first matching branch wins. A location in Russia gets only the primary provider. The
     * Russian-network flag gets ruProviders alone, or the default provider with a logged error if
     * that list is empty. A supported location, a Belarus account estimate or a Russian locale
     * gets ruProviders followed by the default provider. Anything else gets the default provider
     * alone.
     */
    fun composeAdProviderQueue(): Array<AdProvider> {
        val model = YoModel
        val info = LocationInfoCache.get(model.locationManager.resolveId(model.locationManager.selectedId))
        Localizer.locale = Localizer.locale
        val providers = if (info?.isRussia == true) {
            arrayOf(checkNotNull(YoAdvertisingAccess.primaryAdvertising))
        } else if (YoModel.ad.toUseRussianNetwork) {
            if (ruProviders.isNotEmpty()) ruProviders else {
                val message = "ruProviders is empty"
                Log.error(IllegalStateException(message))
                arrayOf(checkNotNull(YoAdvertisingAccess.advertising))
            }
        } else if (info?.isSupported == true || model.licenseManager.isBelarusAccountEstimation || Localizer.isRussian() ) {
            ArrayList<AdProvider>().apply {
                addAll(ruProviders)
                add(checkNotNull(YoAdvertisingAccess.advertising))
            }.toTypedArray()

        } else {
            arrayOf(checkNotNull(YoAdvertisingAccess.advertising))
        }

        // Every chosen provider is enabled here, so callers need not enable them.
        for (provider in providers) {
            provider.enable()
        }

        return providers
    }

    val canRequestAds: Boolean
        get() =
            consentController?.canRequestAds() ?: true

    val personizedAdsAllowed: Boolean
        get() =
            consentController?.isConsentObtained() ?: true

    /**
     * Expects the license manager to have detected the user origin already. If it has not, the
     * error is only logged and the flag is still computed from the current estimates.
     */
    fun initToUseRussianNetwork() {
        val model = YoModel
        if (!model.licenseManager.wasUserOriginDetected) {
            Log.error(IllegalStateException("user origin is not detected yet"))
        }
        // && binds tighter than ||, so a Russian build alone sets the flag. Otherwise the flag
        // needs a non-Huawei store, a Russia account estimate and the "ru_ads" config flag.
        toUseRussianNetwork = Platform.isRussianBuild() || Platform.store != Store.HUAWEI && model.licenseManager.isRussiaAccountEstimation
                && model.remoteConfig.getBoolean("ru_ads")
    }

    /**
     * Production ids come from remote config via requireString, and test ids map to fixed Yandex
     * demo names. Any other id, such as the interstitial ones, gives null.
     */
    fun mapYandexBlockId(admobBlockId: String): String? {
        @Suppress("SpellCheckingInspection")
        return when (admobBlockId) {
            ADMOB_BANNER_ID -> YoModel.remoteConfig.requireString("yandex_banner_id")
            ADMOB_BANNER_RADAR_ID -> YoModel.remoteConfig.requireString("yandex_banner_radar_id")
            ADMOB_EXIT_NATIVE_ID -> YoModel.remoteConfig.requireString("yandex_native_popup_id")
            ADMOB_APP_OPEN_ID -> YoModel.remoteConfig.requireString("yandex_app_open_id")
            ADMOB_LANDSCAPE_REWARDED_VIDEO_ID -> YoModel.remoteConfig.requireString("yandex_rewarded_video_id")
            ADMOB_TEST_BANNER_ID -> "demo-banner-yandex"
            ADMOB_TEST_NATIVE_ID -> "demo-native-content-yandex"
            ADMOB_TEST_REWARDED_ID -> "demo-rewarded-yandex"
            else -> null
        }
    }

    fun requestConsentController(): ConsentControllerBase {
        return checkNotNull(consentController)
    }

    /**
     * For "yandex", test mode first tries the Yandex demo id of the test unit. If there is none,
     * it falls back to the production mapping, which throws when that is null too. For example,
     * ADMOB_INTERSTITIAL_ID has no Yandex entry either way, so it throws.
     */
    fun resolveUnitId(networkId: String, admobBlockId: String): String {
        if (networkId == "yandex") {
            if (IS_TESTING) {
                var blockId: String? = checkNotNull(admobUnitIdToTestIdMap[admobBlockId])
                blockId = mapYandexBlockId(blockId!!)
                if (blockId != null) return blockId
            }
            return checkNotNull(mapYandexBlockId(admobBlockId))
        }

        // A network with no map, meaning any id other than "huawei" or "myTarget", gets the test
        // id in test mode and the AdMob id unchanged otherwise.
        val unitIdMap = networkToUnitMap[networkId]
        if (IS_TESTING) {
            var blockId: String? = checkNotNull(admobUnitIdToTestIdMap[admobBlockId])
            if (unitIdMap == null) return blockId!!
            if (networkId == "yandex") {
                val yandexId = mapYandexBlockId(blockId!!)
                if (yandexId != null) return yandexId
            }
            // When the network map lacks the test id, the code falls through to the production
            // lookup below. For example, huawei with ADMOB_APP_OPEN_ID finds neither entry and
            // throws.
            blockId = unitIdMap[blockId]
            if (blockId != null) return blockId
        }

        if (unitIdMap == null) return admobBlockId
        return unitIdMap[admobBlockId] ?:
        throw IllegalStateException("Unit not found, admobBannerId=$admobBlockId, networkId=$networkId")
    }
}
