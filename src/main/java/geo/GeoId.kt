package geo

import java.util.Locale

/**
 * The region a landscape is shown for (it decides regional decorations). Store-shot locales carry
 * one; without it the default is used.
 */
class GeoId private constructor(val countryCode: String?) {
    companion object {
        /** The region of the device's locale. */
        fun create(): GeoId = GeoId(Locale.getDefault().country)

        /** No particular region. */
        fun createDefault(): GeoId = GeoId(null)
    }
}
