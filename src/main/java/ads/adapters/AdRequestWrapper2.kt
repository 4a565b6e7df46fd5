package ads.adapters

import ads.core.AdRequestHolder
import com.google.android.gms.ads.AdRequest

/**
 * Holds an already built AdRequest so callers see only the AdRequestHolder interface.
 */
class AdRequestWrapper2(private val adRequest: AdRequest) : AdRequestHolder {
    override fun getAdRequest(): AdRequest {
        return adRequest
    }
}
