/*
 * Adapts Google's AdRequest.Builder to the AdRequestBuilder interface, and build() wraps the
 * result in AdRequestWrapper2.
 */
package ads.adapters

import ads.core.AdRequestBuilder
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import geo.GeoLocation

class AdRequestBuilderWrapper : AdRequestBuilder {
    private val builder: AdRequest.Builder = AdRequest.Builder()

    override fun setNonPersonalized() {
        val extras = Bundle()
        // An "npa" extra of "1" requests non-personalized AdMob ads, and it only affects requests
        // built afterwards.
        extras.putString("npa", "1")
        builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
    }

    override fun build(): ads.core.AdRequest {
        val adRequest = builder.build()
        return AdRequestWrapper2(adRequest)
    }

    override fun setLocation(location: GeoLocation) {
    }
}
