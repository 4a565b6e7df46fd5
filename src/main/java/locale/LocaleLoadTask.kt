/*
 * Runs LocaleLoader on the app context and stores its map in LocaleResources.strings, finishing
 * with an RsError when loading throws.
 */
package locale

import app.system.SystemContext
import rs.core.RsError
import rs.core.task.RsTask

/** Loads a locale's texts (the default ones when [locale] is null) into LocaleResources. */
class LocaleLoadTask(private val locale: String?) : RsTask() {
    override fun doStart() {
        val provider = LocaleResources.resourceProvider
        // With no provider set, the task finishes without touching the current strings.
        if (provider == null) {
            done()
            return
        }
        try {
            LocaleResources.strings = LocaleLoader.load(SystemContext.requireInstance().appContext, provider, locale)
        } catch (e: Exception) {
            errorFinish(RsError("error", "Locale load failed: $locale", e.toString()))
            return
        }
        done()
    }
}
