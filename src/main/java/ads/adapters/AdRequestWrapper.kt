/*
 * Exposes an SDK request object unchanged as an AdRequest's requestData.
 */
package ads.adapters

import ads.core.AdRequest

class AdRequestWrapper(private val native: Any) : AdRequest {
    override val requestData: Any
        get() = native
}
