// Stand-in for com.google.firebase.dynamiclinks.DynamicLink (Firebase Dynamic Links): the link
// builder keeps its settings; a short link is never made (see FirebaseDynamicLinks).
package com.google.firebase.dynamiclinks

import android.net.Uri
import com.google.android.gms.tasks.Task

class DynamicLink private constructor() {
    class Builder internal constructor() {
        var link: Uri? = null
            private set
        var domainUriPrefix: String? = null
            private set

        fun setLink(link: Uri): Builder = apply { this.link = link }

        fun setDomainUriPrefix(prefix: String): Builder = apply { domainUriPrefix = prefix }

        /**
         * This stub drops the parameters, here and in setIosParameters, unlike Firebase Dynamic
         * Links, which adds them to the link it builds.
         */
        fun setAndroidParameters(parameters: AndroidParameters): Builder = this

        fun setIosParameters(parameters: IosParameters): Builder = this

        fun buildShortDynamicLink(suffix: Int): Task<ShortDynamicLink> = shortLinkUnavailable()
    }

    class AndroidParameters private constructor(val minimumVersion: Int) {
        class Builder {
            private var minimumVersion = 0

            fun setMinimumVersion(version: Int): Builder = apply { minimumVersion = version }

            fun build(): AndroidParameters = AndroidParameters(minimumVersion)
        }
    }

    class IosParameters private constructor(val bundleId: String) {
        class Builder(private val bundleId: String) {
            fun build(): IosParameters = IosParameters(bundleId)
        }
    }
}
