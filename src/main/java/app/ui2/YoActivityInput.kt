/*
 * Turns a launching Intent into the PreloadResult fields: location id, uri, date, time, live flag
 * and whether this is a plain home start. The location id comes from the locationId extra,
 * otherwise from a JSON data string's geoname_id, otherwise from the location_id query of an http
 * weather link. Data that is not JSON and is not an http(s) link or a local path is considered as
 * a file or content uri. Notification categories then log analytics and can redirect the id to
 * "#home".
 */
package app.ui2

import android.content.Intent
import android.net.Uri
import analytics.Analytics
import app.content.ContentInfos
import host.HostApp
import app.json.JsonUtils
import app.location.IdUtils
import app.preload.PreloadResult
import time.Clock
import org.json.JSONException
import org.json.JSONObject
import rs.core.file.FileUtils
import rs.core.p
import yo.activity.YoActivityInputException
import java.util.regex.Pattern

class YoActivityInput : PreloadResult() {

    fun parseIntent(intent: Intent) {
        val action = intent.action
        var dataString: String? = intent.dataString
        var locationId = intent.getStringExtra("locationId")
        this.locationId = locationId
        if (locationId != null) {
            // An extra id must contain "#" (as in "#home") or "gn:", otherwise parsing stops with
            // IllegalStateException.
            val gnid = locationId.contains("#") || locationId.contains("gn:")
            if (!gnid) {
                throw IllegalStateException("gn missing, id=$locationId")
            }
        }
        // Only VIEW intents whose data is present and is not the literal "error" are searched for
        // ids and uris.
        if (action == Intent.ACTION_VIEW && dataString != null && dataString != "error") {
            var jo: JSONObject? = null
            if (locationId == null) {
                try {
                    // A JSON object supplies geoname_id, and a value without "gn:", such as "123",
                    // is passed through IdUtils.toGnId.
                    jo = JSONObject(dataString)
                    locationId = JsonUtils.getStringOrNull(jo, "geoname_id")
                    this.locationId = locationId
                    if (locationId != null && !locationId.contains("gn:")) {
                        this.locationId = IdUtils.toGnId(locationId)
                    }
                } catch (e: JSONException) {
                    // Leaving jo null routes the data into the uri handling below.
                    jo = null
                }
                if (this.locationId == null && dataString.indexOf("http://") != -1) {
                    val uri = Uri.parse(dataString)
                    if (LOCATION_PATTERN.matcher(dataString).matches()) {
                        this.locationId = uri.getQueryParameter("location_id")
                        locationId = this.locationId
                        if (locationId != null) {
                            val gnid = locationId.contains("gn:")
                            if (!gnid) {
                                throw IllegalStateException("gn missing, id=$locationId")
                            }
                        }
                    }
                }
            }
            // jo is also null when the id came from the extra, because JSON parsing is skipped
            // then.
            if (jo == null) {
                if (dataString.indexOf("http://") == 0 || dataString.indexOf("https://") == 0 || FileUtils.isLocalPath(
                        dataString
                    )
                ) {
                    dataString = null
                }
                if (dataString != null) {
                    p("YoActivityInput", "parse: view $dataString")
                    val data = checkNotNull(intent.data)
                    val scheme = data.scheme
                    if (scheme != null && scheme.contains("file")) {
                        uri = data.toString()
                    }
                    if (scheme != null && scheme.contains("content")) {
                        // A content uri is kept if its last segment ends in ".yla" or ContentInfos
                        // reports it local or remote. If ContentInfos cannot parse it, uri is
                        // cleared and YoActivityInputException is thrown.
                        val ci = ContentInfos.parse(data.toString())
                        val path = data.lastPathSegment
                        val isYla = path != null && path.endsWith(".yla")
                        if (isYla) {
                            uri = data.toString()
                        } else if (ci == null) {
                            uri = null
                            throw YoActivityInputException("Can not open uri")
                        } else if (ci.isLocal() || ci.isRemote()) {
                            uri = data.toString()
                        }
                    }
                }
            }
        }
        if (intent.hasCategory("rain_notification")
            || intent.hasCategory("temperature_leap_notification")
            || intent.hasCategory("alert_notification")
        ) {
            if (intent.hasCategory("rain_notification")) {
                Analytics.logEvent("morning_rain_notification_app_opened", null)
            }
            if (intent.hasCategory("temperature_leap_notification")) {
                Analytics.logEvent("temperature_leap_notification_app_opened", null)
            }
            if (intent.hasCategory("alert_notification")) {
                Analytics.logEvent("alert_notification_app_opened", null)
                // An alert notification overrides any id found above.
                this.locationId = "#home"
            }
            if (this.locationId != null) {
                // An id equal to the stored home id is rewritten, so the home check below treats
                // it as home.
                val homeId = HostApp.model.locationManager.homeId
                // An id equal to the home location's id is normalized to "#home".
                if (this.locationId == homeId) {
                    this.locationId = "#home"
                }
            }
        }

        val dateExtra = intent.getStringExtra("date")
        date = Clock.parseDate(dateExtra)

        val timeExtra = intent.getStringExtra("time")
        time = Clock.parseTime(timeExtra)

        live = intent.getBooleanExtra("live", false)

        val main = action == null || Intent.ACTION_MAIN == action
        val isHome = this.locationId == null || "#home" == this.locationId
        // A home start needs a MAIN or missing action, a null or "#home" id, NaN date and time, no
        // landscape and no origin extra; for example, a MAIN intent carrying an origin extra is
        // never a home start.
        this.startsAtHome =
            main && isHome && Clock.isNaN(time) && Clock.isNaN(date) && landscape == null && intent.getStringExtra("origin") == null
    }

    companion object {
        @JvmStatic
        private val LOCATION_PATTERN = Pattern.compile("http://([^/]+)/weather(.*)", Pattern.CASE_INSENSITIVE)
    }
}
