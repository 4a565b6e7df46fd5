package app.config

/** The app's build-time configuration. */
object AppConfig {
    /** Whether user reports of the weather (UGC) are offered; this build offers them. */
    fun isUgcEnabled(): Boolean = true
}
