/*
 * Builds support reports from app, device and location state. buildReportHeader packs version,
 * licence, device, location, weather providers, server, landscape and coordinates into one subject
 * line, and buildSystemInfo dumps settings, options, logs and caches into a body.
 * sendDetailedReport emails that body when the store allows email and always sends a
 * crash-reporter event with the same subject; sendReport emails a short translated prompt.
 * Subclasses supply device info and a log tail. Both builders need a selected location whose info
 * is cached, or checkNotNull throws.
 */
package app.preload

import app.crash.CrashReporter
import app.i18n.Translator
import app.location.LocationInfoCache
import app.lock.InputLock
import server.ServerConfig
import app.store.StoreCodes
import app.store.StoreInfo
import app.system.MpSystem
import app.system.SystemSettings
import app.time.TimeUtils
import time.Clock
import app.weather.WeatherStore
import rs.core.MpLogger
import app.json.JsonUtils
import rs.lib.mp.pixi.DpiUtils
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer

abstract class SupportReportBuilder(private val win: AppWindow) {

    /**
     * Appended on its own line after the window's debug info in the system dump.
     */
    protected abstract fun getDeviceInfo(): String

    /**
     * Appended to the header just before the launch count, with no separator added.
     */
    protected abstract fun getLogTail(): String

    /**
     * The code is joined to the OS version with no space, so on Android the header shows A
     * followed directly by the version.
     */
    private fun getPlatformCode(): String {
        val api = MpSystem
        var os = "?"
        if (api.isAndroid()) {
            os = "A"
        } else if (api.isIos()) {
            os = "iOS"
        }
        return os
    }

    private fun buildSystemInfo(): String {
        val uiManager = win.screen().controller().uiManager()
        val model = YoModel
        val locationManager = model.locationManager
        val resolvedId = checkNotNull(win.locationController().location().resolvedId())
        val info = checkNotNull(LocationInfoCache.get(resolvedId))
        // Applies the selected location's time zone to the calendar returned by
        // TimeUtils.calendar().
        TimeUtils.setTimeZone(TimeUtils.calendar(), info.timeZone())

        val store = StoreInfo.store
        val api = MpSystem
        val sdkInt = api.sdkInt()
        val serverUrl = ServerConfig.serverUrl()
        val density = MpSystem.density()
        val dpi = MpSystem.dpi()
        // The dpi id is picked by the index of the UI manager's current scale factor.
        val dpiId = DpiUtils.dpiIds()[uiManager.scaleFactor().index()]
        val screenWidth = api.screenWidth()
        val screenHeight = api.screenHeight()
        val clientId = GeneralOptions.clientId()
        // trimIndent drops the blank first and last lines, so win.debugInfo is appended straight
        // after the clientId text with no newline.
        var builder = """
            store=$store
            sdk_int=$sdkInt
            serverUrl=$serverUrl
            density=$density, dpi=$dpi, dpiId=$dpiId, screen: ${screenWidth}x$screenHeight, clientId: $clientId
            """.trimIndent()
        builder += win.debugInfo
        builder += "\n" + getDeviceInfo()
        if (MpLogger.logToString) {
            // The log is added only when logging to string is on, and buildLimitedLog caps it at
            // 100000.
            builder += "\nlog...\n" + MpLogger.buildLimitedLog(100000)
        }
        builder += "\nSettings...\n"
        builder += SystemSettings.dump()
        builder += JsonUtils.format(model.options.toJson())
        // This block and the Locations line add no newline of their own before them;
        // LocationInfoCache is added through its string form.
        builder += """
            LocationManager...
            ${locationManager.state.dump()}
            """.trimIndent()
        builder += "Locations...\n" + LocationInfoCache
        return builder
    }

    private fun buildReportHeader(subject: String): String {
        val api = MpSystem
        val applicationVersion = api.appVersion()
        val model = win.locationController().location()
        val id = checkNotNull(model.locationId())
        val resolvedId = checkNotNull(model.resolvedId())
        val info = checkNotNull(LocationInfoCache.get(resolvedId))
        val locationName = info.name()
        val licenseManager = YoModel.licenseManager
        val isFree = StoreInfo.isFree()
        // Example: a free build with no unlimited subscription gets f. A paid build with an
        // unlimited subscription from a recognised store gets u s plus a dash code such as -pl,
        // and an unknown or null store adds no code.
        var suffix = if (isFree) {
            "f"
        } else {
            "u"
        }
        if (licenseManager.isSubscriptionPowered && licenseManager.isUnlimited) {
            suffix += " s"
            val purchase = YoModel.billingModel.purchase
            val store = purchase?.store()
            when (store) {
                "play" -> {
                    suffix += "-pl"
                }
                "rustore" -> {
                    suffix += "-ro"
                }
                "rustore_new" -> {
                    suffix += "-rn"
                }
            }
        }
        val buffer = StringBuilder()
        buffer.append("$subject $applicationVersion$suffix ")
        // Every platform except iOS gets the manufacturer and a comma before the model.
        if (!api.isIos()) {
            buffer.append(api.manufacturer() + ",")
        }
        buffer.append(MpSystem.deviceModel() + ' ' + getPlatformCode() + api.osVersion() + ' ' + resolvedId + ' ' + locationName)
        if (info.isAuto()) {
            buffer.append(" auto")
        }
        buffer.append(" " + StoreCodes.code(StoreInfo.store))
        buffer.append(" " + Translator.languageCode())
        buffer.append(" " + StoreInfo.flavor())
        if (GeneralOptions.customMode() != null) {
            buffer.append("(m)")
        }
        if (InputLock.isLocked()) {
            buffer.append(" ilocked")
        }
        val locationManager = YoModel.locationManager
        val weatherStore = WeatherStore
        val current = weatherStore.findProviderId(id, "current")
        val forecast = weatherStore.findProviderId(id, "forecast")
        var type: String? = null
        // The pair of providers is folded into one word when forecast is rallelix and current is
        // rallelix or rallelix-nowcasting. Otherwise each known provider is listed by name.
        if ("rallelix" == forecast) {
            if ("rallelix" == current) {
                type = " rallelix"
            } else if ("rallelix-nowcasting" == current) {
                type = " rallelix-nowcasting"
            }
        }
        // When no folded word applies, forecast is appended before current, so forecast F and
        // current C give forecast=F current=C. A null provider is left out.
        if (type == null) {
            type = if (current != null) " current=$current" else ""
            if (forecast != null) {
                buffer.append(" forecast=$forecast")
            }
        }
        buffer.append(type)
        val station = info.station()
        if (station != null) {
            buffer.append(" station=" + station.id)
        }
        buffer.append(" s:" + ServerConfig.serverName())
        // The API path is shortened by replacing location with ls.
        buffer.append(" " + ServerConfig.apiPath().replace("location", "ls"))
        buffer.append(getLogTail())
        buffer.append(" n=" + GeneralOptions.launchCount())
        val landscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.findLandscapeIdForLocationId(id)
        val url = landscapeManager.resolveLandscapeId(landscapeId)

        // The landscape is named only when it differs from the default. #random gives #random/
        // plus a short id, and a landscape URL gives # plus a short id. Otherwise the manifest
        // name is used, or picture landscape when there is no manifest; a manifest without a name
        // throws.
        if (landscapeId != landscapeManager.defaultLandscapeId) {
            val name = if ("#random" == landscapeId) {
                "#random/" + LandscapeServer.getShortId(url)
            } else if (LandscapeServer.isLandscapeUrl(url)) {
                "#" + LandscapeServer.getShortId(url)
            } else {
                val manifest = LandscapeInfoCollection.getOrNull(url)?.manifest
                if (manifest != null) checkNotNull(manifest.name) else "picture landscape"
            }
            buffer.append(" $name")
        }

        if (locationManager.hasGeoLocation()) {
            val point = locationManager.geoPoint()
            // Coordinates are added with four decimals only when the location manager has a geo
            // location.
            buffer.append(" " + Clock.format(point.latitude(), "%.4f") + "," + Clock.format(point.longitude(), "%.4f"))
        }
        return buffer.toString()
    }

    private fun buildSupportMessage(): String {
        val builder = StringBuilder()
        // The body is a translated, quoted prompt followed by a blank line.
        builder.append(Translator.translate("YoWindow Weather") + ": \"" + Translator.translate("What exactly went wrong?") + " " + Translator.translate("We need a maximum of details.") + "\"\n")
        builder.append("\n")
        return builder.toString()
    }

    fun sendDetailedReport() {
        val api = MpSystem
        val email = (if (api.isAndroid()) {
            "android"
        } else if (api.isIos()) {
            "ios"
        } else {
            "support"
        }) + "@app.example"
        val subject = buildReportHeader(api.appName() + " detailed report")
        val report = buildSystemInfo()
        // The email depends on isEmailSupported, but the crash-reporter event below is sent every
        // time. It carries the client id, the subject and an IllegalStateException with the
        // message report.
        if (StoreInfo.isEmailSupported()) {
            win.mailer().sendEmail(email, subject, report)
        }
        val l = CrashReporter
        l.setKey("clientId", GeneralOptions.clientId())
        l.setKey("subject", subject)
        l.recordException(IllegalStateException("report"))
        l.send()
    }

    fun sendReport() {
        val subject = buildReportHeader(Translator.translate("YoWindow Report"))
        val report = buildSupportMessage()
        // Unlike sendDetailedReport, this sends the email without checking isEmailSupported.
        win.mailer().sendEmail("support@app.example", subject, report)
    }
}
