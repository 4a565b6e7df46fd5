package ads.adapters

import com.google.android.gms.ads.AdRequest

/**
 * Holds an already built AdRequest so callers see only the ads.core.AdRequest interface.
 */
class AdRequestWrapper2(private val adRequest: AdRequest) : ads.core.AdRequest {
    override val requestData: Any
        get() = adRequest
}
