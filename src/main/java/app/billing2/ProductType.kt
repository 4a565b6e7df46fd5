package app.billing2

/**
 * Raw type strings. Code that stores or compares these values depends on the exact text.
 */
abstract class ProductType {
    companion object {
        /**
         * Inapp product type.
         */
        const val INAPP_TYPE = "inapp"

        /**
         * Subs product type.
         */
        const val SUBS_TYPE = "subs"
    }
}
