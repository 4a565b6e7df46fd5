package i18n

import android.text.TextUtils
import android.view.View
import rs.core.event.EventSignal
import java.util.Locale

/**
 * Gives the text shown for a key and keeps the current locale. The keys are the English texts,
 * shown as they are. Locale codes are written like "en", "ru" or "en_us".
 */
object Localizer {
    /** Dispatched after the locale changes. */
    @JvmField
    val onChange = EventSignal()

    /** The current locale; setting it to another code dispatches onChange. */
    @JvmStatic
    var locale: String = Locale.getDefault().toString().lowercase()
        set(value) {
            if (field == value) return
            field = value
            onChange.dispatch()
        }

    /** The region picked by the user, when one was applied. */
    private var region: String? = null

    /** Right-to-left script (Arabic, Persian, Hebrew, Urdu...) in the current locale. */
    @JvmStatic
    val isRtl: Boolean
        get() = TextUtils.getLayoutDirectionFromLocale(Locale(getLanguage())) == View.LAYOUT_DIRECTION_RTL

    @JvmStatic
    fun translate(key: String): String = key

    @JvmStatic
    fun get(key: String): String = translate(key)

    /** translate under the name some screens use. */
    @JvmStatic
    fun localize(key: String): String = translate(key)

    /** The translated text with "{0}", "{1}"... replaced by the arguments in order. */
    @JvmStatic
    fun format(key: String, vararg args: Any?): String {
        var text = translate(key)
        args.forEachIndexed { i, arg -> text = text.replace("{$i}", arg.toString()) }
        return text
    }

    /** The language part of a locale code: "en" for "en_us" or "en-US". */
    @JvmStatic
    @JvmOverloads
    fun getLanguage(locale: String = this.locale): String =
        locale.substringBefore('_').substringBefore('-').lowercase()

    @JvmStatic
    fun isRussian(): Boolean = getLanguage() == "ru"

    @JvmStatic
    fun applyRegion(code: String) {
        region = code
    }

    /** A region was applied that is not the current locale's own. */
    @JvmStatic
    fun isCustomRegion(): Boolean = region.let { it != null && it != locale }

    /** The Russian word for "day" that goes after the number [n]. */
    @JvmStatic
    fun plural(n: Int): String = russianPlural(n, "день", "дня", "дней")

    /** The Russian word for "month" that goes after the number [n]. */
    @JvmStatic
    fun monthWord(n: Int): String = russianPlural(n, "месяц", "месяца", "месяцев")

    private fun russianPlural(n: Int, one: String, few: String, many: String): String {
        val tens = n % 100
        val units = n % 10
        return when {
            tens in 11..14 -> many
            units == 1 -> one
            units in 2..4 -> few
            else -> many
        }
    }

    /** The languages the program has texts for: English and those with a raw locale resource. */
    @JvmStatic
    fun getSupportedLanguages(): Array<String> =
        (listOf("en") + generated.LocaleRawResources.getResourceIds().keys).distinct().toTypedArray()

    /** A locale code in this class's form: "en_us" for ("en", "US"), "en" when there is no country. */
    @JvmStatic
    fun formatLocale(language: String, country: String?): String =
        if (country.isNullOrEmpty()) language.lowercase() else "${language.lowercase()}_${country.lowercase()}"
}
