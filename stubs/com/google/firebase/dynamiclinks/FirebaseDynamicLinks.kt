// Stand-in for com.google.firebase.dynamiclinks.FirebaseDynamicLinks (Firebase Dynamic Links, a shut
// down service that cannot be had): builds links, and every short-link request fails, so callers
// fall back to their long link.
package com.google.firebase.dynamiclinks

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDynamicLinks private constructor() {
    fun createDynamicLink(): DynamicLink.Builder = DynamicLink.Builder()

    companion object {
        private val instance = FirebaseDynamicLinks()

        @JvmStatic
        fun getInstance(): FirebaseDynamicLinks = instance
    }
}

internal fun shortLinkUnavailable(): Task<ShortDynamicLink> =
    Tasks.forException(IllegalStateException("Dynamic links service is not available"))
