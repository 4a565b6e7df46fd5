// Stand-in for com.google.firebase.dynamiclinks.ShortDynamicLink (Firebase Dynamic Links).
package com.google.firebase.dynamiclinks

import android.net.Uri

interface ShortDynamicLink {
    val shortLink: Uri?
    val previewLink: Uri?

    object Suffix {
        const val UNGUESSABLE = 1
        const val SHORT = 2
    }
}
