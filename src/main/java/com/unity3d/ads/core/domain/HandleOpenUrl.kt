/*
 * Declares a suspending call that opens a URL for an ad, by default as a view intent without a
 * chooser.
 */
package com.unity3d.ads.core.domain

import android.content.Intent
import com.unity3d.ads.core.data.model.AdObject

interface HandleOpenUrl {
    suspend operator fun invoke(
        adObject: AdObject,
        url: String,
        referrer: String,
        action: String = Intent.ACTION_VIEW,
        categories: Map<String, Any>? = null,
        chooser: Boolean = false
    )
}
