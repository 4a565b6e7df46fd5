/*
 * Keeps the program's locales and loads one of them. findLocale maps a code to a LocaleInfo. load
 * selects units and time format on the main thread and runs a LocaleLoadTask whose finish sets
 * Localizer's locale and region before the caller's callback. LocaleInfo resolves city names per
 * shot id over shared defaults.
 */
package app.locale

import geo.GeoId
import locale.LocaleLoadTask
import i18n.Localizer
import time.TimeFormat
import units.UnitSystems
import app.thread.Clock

object LocaleRegistry {
    /**
     * Built on first access; the first entry, en, is findLocale's last resort.
     */
    val locales: ArrayList<LocaleInfo> by lazy { createLocales() }

    fun findLocale(
        localeCode: String,
    ): LocaleInfo {
        // For example, "en-US" becomes "en_us", and "RU" becomes "ru" and matches the ru entry
        // exactly.
        val normalizedLocale = localeCode.replace("-", "_").lowercase()
        // Compared against each entry's alias, or its code when it has none; this takes the raw
        // localeCode, not the normalized one.
        val locale = Localizer.translate(localeCode)
        val list = locales
        // An exact code match wins, otherwise the last locale of the same language
        var languageMatch: LocaleInfo? = null
        for (i in 0 until list.size) {
            val info = list[i]
            if (info.code == normalizedLocale) {
                return info
            }
            if ((info.alias ?: info.code) == locale) {
                languageMatch = info
            }
        }
        return languageMatch ?: list[0]
    }

    @JvmStatic
    fun load(
        locale: LocaleInfo,
        callback: () -> Unit,
    ) {
        // Alias wins over code; a locale with neither throws IllegalStateException before anything
        // is posted or started.
        val code = checkNotNull(locale.alias ?: locale.code)
        // Locales without a currency, such as en, select the metric unit system.
        val currency = locale.currency ?: "metric"
        // Posted rather than run inline, so the format change happens on the main thread whatever
        // thread calls load.
        Clock.mainThread.post {
            applyTimeFormat(currency, locale)
        }
        val t = LocaleLoadTask(code)
        t.onFinishCallback = {
            Localizer.locale = code
            Localizer.applyRegion(code)
            callback()
        }
        t.start()
    }

    /** Loads [locale] and makes it the program's, then runs [callback] (load). */
    fun whenLoaded(locale: LocaleInfo, callback: () -> Unit) = load(locale, callback)

    private fun applyTimeFormat(
        currency: String,
        locale: LocaleInfo,
    ) {
        UnitSystems.select(currency)
        var format = TimeFormat.fromPattern("H:mm:ss")
        // Only the exact code en_us gets the h pattern; every other locale uses H.
        if (locale.code == "en_us") {
            format = TimeFormat.fromPattern("h:mm:ss")
        }
        TimeFormat.setDefault(checkNotNull(format))
    }

    private fun createLocales(): ArrayList<LocaleInfo> = ArrayList<LocaleInfo>().apply {
        add(
            LocaleInfo().apply {
                code = "en"
                alias = "en"
                cityNames["1"] = "Oxford"
                cityNames["9"] = "London"
                cityCodes["9"] = "1717"
            },
        )
        add(
            LocaleInfo().apply {
                code = "ru"
                // Ids missing here, such as "2", resolve through defaultCityNames.
                cityNames["1"] = "Екатеринбург"
                cityNames["airport"] = "Нью-Йорк"
                cityNames["seaside"] = "Бали"
                cityNames["5"] = "Токио"
                cityNames["6"] = "Прага"
                cityNames["americana"] = "Мансфилд"
                cityNames["8"] = "Инсбрук"
                cityNames["9"] = "Москва"
                cityCodes["9"] = "2532"
                cityNames["10"] = "Будапешт"
                cityNames["11"] = "Екатеринбург"
                cityNames["12"] = "Екатеринбург"
                cityNames["classic_summer"] = "Рязань"
                cityNames["village_summer"] = "Подмосковье"
                cityNames["village_sunset"] = "Подмосковье"
                cityNames["village_autumn"] = "Подмосковье"
                cityNames["village_new_year"] = "Подмосковье"
                geoId = GeoId.create()
                currency = "russia"
            },
        )
    }

    class LocaleInfo {
        @JvmField
        var code: String? = null

        @JvmField
        var alias: String? = null
        val cityNames = mutableMapOf<String, String>()
        val cityCodes = mutableMapOf<String, String>()

        @JvmField
        var currency: String? = null
        var geoId: GeoId? = null

        /**
         * The locale's entry wins over the default: en gives London for "9" where the default is
         * New York. An id in neither map throws IllegalStateException.
         */
        fun resolveCityName(shotId: String): String =
            checkNotNull(cityNames[shotId] ?: defaultCityNames[shotId])

        companion object {
            private val defaultCityNames = mapOf(
                "1" to "Oxford",
                "2" to "Oxford",
                "airport" to "New York",
                "seaside" to "Bali",
                "5" to "Tokyo",
                "6" to "Prague",
                "americana" to "Mansfield",
                "8" to "Innsbruck",
                "9" to "New York",
                "10" to "Budapest",
                "11" to "Oxford",
                "12" to "Oxford",
                "13" to "Prague",
                "ocean_sunrise" to "Atlantic Ocean",
                "village_summer" to "Cambridge",
            )
        }
    }
}

/** A locale of the program, as the slideshow names it. */
typealias LocaleInfo = LocaleRegistry.LocaleInfo
