/*
 * Reports usage analytics events: how the app was reached from an external link and, on launch, a
 * snapshot of settings such as geolocation, weather providers, the home landscape, sound and
 * alarms. External-link tracking first resolves a referrer from the intent, then logs a visit
 * event chosen by the referrer's scheme. Launch tracking reads the location manager, provider
 * settings, landscape manager, preferences and alarm registry, and builds a fresh property map for
 * most events.
 */
package app.ui2

import android.content.Intent
import android.net.ParseException
import android.net.Uri
import com.google.android.gms.appindexing.AndroidAppUri
import alarm.AlarmRegistry
import analytics.Analytics
import logging.Log
import location.LocationInfoCollection
import resources.AppResources
import text.StringUtil
import viewer.LandscapeViewer
import weather.ProviderSettings
import yo.core.options.AppPrefs
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.options.SoundOptions
import java.util.HashMap

class AnalyticsReporter() {
    fun onPause() {
    }

    /**
     * Prefers the Uri referrer extra and falls back to parsing the string name extra; returns null
     * when neither is present or parsing throws.
     */
    private fun getReferrer(intent: Intent): Uri? {
        var referrerUri: Uri? = intent.getParcelableExtra(Intent.EXTRA_REFERRER)
        if (referrerUri != null) {
            return referrerUri
        }

        val referrer: String? = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME)
        if (referrer != null) {
            try {
                return Uri.parse(referrer)
            } catch (e: ParseException) {
                return null
            }
        }
        return null
    }

    fun trackExternalLink(intent: Intent) {
        val referrer = getReferrer(intent)
        if (referrer == null) {
            // intent was not able to provide a referring URI
            return
        }
        val scheme = referrer.scheme
        // Only android-app and http(s) referrers are reported; any other scheme is ignored without
        // logging.
        when(scheme) {
            "android-app" -> {
                try {
                    // Building the app URI or reading its package can throw for a malformed
                    // android-app referrer; those exceptions are caught below and logged with the
                    // referrer URL instead of reporting a visit.
                    val referrerUri: AndroidAppUri = AndroidAppUri.newAndroidAppUri(referrer)
                    val appPackageName = referrerUri.getPackageName()

                    if ("com.google.android.googlequicksearchbox" == appPackageName) {
                        // USER SEARCHED IN THE GOOGLE APP FOR YOUR APP.
                        val properties = HashMap<String, String>()
                        properties.put("source", "Google app")
                        Analytics.logEvent("external_link_visit", properties)
                    } else if ("com.google.appcrawler" == appPackageName) {
                    }
                } catch (e: IllegalArgumentException) {
                    Log.putValue("url", referrer.toString())
                    Log.e(e)
                } catch (e: IllegalStateException) {
                    Log.putValue("url", referrer.toString())
                    Log.e(e)
                }
            }
            "http", "https" -> {
                // THIS CASE HANDLES BROWSER USERS.
                val properties = HashMap<String, String>()
                properties.put("source", "web")
                Analytics.logEvent("external_link_visit", properties)
            }
        }
    }

    /**
     * Called when the app successfully launches within a session.
     * E.g. some app entry method is called like onActivityResumed.
     */
    fun trackLaunchAnalytics() {
        val model = LandscapeViewer.geModel()

        val locationManager = model.locationManager
        val locationId = locationManager.locationId

        val geoEnabled = locationManager.isEnabled
        var p = HashMap<String, String>()
        p.put("value", geoEnabled.toString())
        val a = Analytics
        a.logEvent("geo_location", p)

        val info = LocationInfoCollection.get(locationId)
        p = HashMap<String, String>()
        // A location with no provider configured is still reported, with an empty providerId
        // rather than skipping the event.
        val providerId = ProviderSettings.getProviderId(locationId, "current")
        p.put("providerId", providerId ?: "")
        a.logEvent("current_provider", p)
        p = HashMap<String, String>()
        val fid = ProviderSettings.getProviderId(locationId, "forecast")
        p.put("providerId", fid ?: "")
        a.logEvent("forecast_provider", p)

        if (info.weatherStation != null) {
            a.logEvent("weather_station_selected", null)
        }

        p = HashMap<String, String>()
        val value = GeneralOptions.isLandscapeSelected
        p.put("value", "" + value)
        a.logEvent("was_landscape_selected", p)
        val homeId = YoModel.landscapeManager.findLandscapeIdForLocationId("#home")
        val prefix = "landscape." + AppResources.id()
        var isOwnPictureLandscape = false
        var id: String
        // Native landscape ids, the random marker and the empty id are reported as they are. Any
        // other id counts as a picture, and ids containing the prefix built from the app resources
        // id get the separate own-picture label.
        if (NativeLandscapeIds.IDS.indexOf(homeId) != -1 || homeId == "#random" || StringUtil.isEqual(homeId, "")) {
            id = homeId
        } else {
            isOwnPictureLandscape = homeId.contains(prefix)
            id = "picture"
            if (isOwnPictureLandscape) id = "picture_repkasoft"
        }

        // Launch-count events fire only after more than 30 sessions; for example, a count of 31
        // logs them and 30 does not. The village event and the general event share the same map
        // holding the id.
        if (AppPrefs.activitySessionCount > 30) {
            p = HashMap<String, String>()
            p.put("id", id)
            if (homeId == "com.yowindow.village2") {
                a.logEvent("village_landscapes_30_launches", p)
            }
            a.logEvent("landscapes_30_launches", p)
            if (isOwnPictureLandscape) {
                p = HashMap<String, String>()
                p.put("locationId", locationId)
                p.put("landscapeId", homeId)
                a.logEvent("repkasoft_landscapes_30_launches", p)
            }
        }
        // The landscape user property is updated on every launch, whatever the session count.
        a.setProperty("landscape", id)
        val soundVolume = SoundOptions.volume
        // Sound counts as on for any volume above zero.
        val soundOn = soundVolume > 0
        p = HashMap<String, String>()
        p.put("on", soundOn.toString())
        a.logEvent("sound_on", p)

        var enabled = false;
        val alarms = AlarmRegistry.instance.values
        // Enabled becomes true if at least one registered alarm is enabled, and the loop stops at
        // the first one found.
        for (id in alarms.keys) {
            val item = checkNotNull(alarms[id])
            if (item.isEnabled) {
                enabled = true
                break
            }
        }
        p = HashMap()
        p.put("enabled", enabled.toString())
        Analytics.logEvent("alarm_clock_enabled", p)
    }
}
