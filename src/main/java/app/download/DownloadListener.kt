package app.download

import rs.core.RsError

/**
 * Follows one download: gives the domain its URL is built for and hears how it ended. Listeners
 * come from the factory the host sets; without one, downloads go unfollowed.
 */
interface DownloadListener {
    fun domain(): String?

    fun onFinished(success: Boolean, error: RsError?)

    fun interface Factory {
        fun create(name: String): DownloadListener
    }

    companion object {
        @JvmStatic
        var factory: Factory? = null
    }
}
