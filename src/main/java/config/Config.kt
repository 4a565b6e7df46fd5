package config

/** The payment sheet's settings for an invoice's screens: whether the brand info is loaded, whether the invoice is a sandbox one. */
class Config(val isBrandInfoLoaded: Boolean = false, val isSandbox: Boolean = false) {
    /** As the return-link screen reads them (its state's needToLoadBrandInfo is the negation, as the manual update screen's). */
    fun needsBrandInfo() = isBrandInfoLoaded

    fun isSandboxMode() = isSandbox
}
