/*
 * Collects targeting into a Yandex AdRequest.Builder created for the unit id, and wraps each built
 * request in an AdRequestWrapper. Non-personalized mode changes nothing.
 */
package ads.adapters

import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdTargeting
import geo.GeoLocation
import ads.core.AdRequestBuilder
import util.AndroidUtil
import ads.core.AdRequest as LoaderAdRequest

class YandexAdRequestBuilder(private val unitId: String) : AdRequestBuilder {
    private val requestBuilder: AdRequest.Builder = AdRequest.Builder(unitId)

    override
    fun setNonPersonalized() {

    }

    override
    fun setLocation(location: GeoLocation) {
        val yandexLocation = AndroidUtil.toAndroidLocation(location)
        // A new targeting object holding only this location is built on each call.
        val targeting: AdTargeting = AdTargeting.Builder()
                .setLocation(yandexLocation)
                .build()
        requestBuilder.setTargeting(targeting)
    }

    override
    fun build(): LoaderAdRequest {
        return AdRequestWrapper(requestBuilder.build())
    }
}
