package app.config

/** The app's feature settings as the home presenter reads them. */
interface Config {
    fun isFeatureEnabled(): Boolean
}
