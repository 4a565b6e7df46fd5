package welritec.payment.core

import api.PaylibApi
import app.fragments.WelritecComponent
import app.fragments.WelritecFacade
import di.ProviderUtils
import domain.PaylibDomainTools
import logging.PaylibLoggingTools
import payment.PaylibPaymentTools
import platform.PaylibPlatformTools

// Builds the component from the API on first access and caches it.
object WelritecComponentHolder {
    
    /**
     * Must be set before the first read of welritecComponent; while it is null the getter returns
     * null and caches nothing.
     */
    @JvmField var api: PaylibApi? = null
    
    @JvmField 
    var component: WelritecComponent? = null

    @JvmStatic
    val welritecComponent: WelritecFacade?
        get() {
            // Once a component is cached, later changes to api have no effect on the returned
            // value.
            return if (component != null) {
                component!!
            } else {
                val welritecApi = api
                if (welritecApi == null) {
                    null
                } else {
                        // Every provider is resolved before any check runs, so a failing get()
                        // leaves component unset and the next read retries.
                        val welritecDomainTools = welritecApi.welritecDomainTools.get()
                        val welritecLoggingTools = welritecApi.welritecLoggingTools.get()
                        val welritecPaymentTools = welritecApi.welritecPaymentTools.get()
                        val welritecPlatformTools = welritecApi.welritecPlatformTools.get()
                        val welritecApi2 = ProviderUtils.unwrap<PaylibApi>(welritecApi)
                        val welritecPaymentTools2 = ProviderUtils.unwrap<PaylibPaymentTools>(welritecPaymentTools)
                        val welritecDomainTools2 = ProviderUtils.unwrap<PaylibDomainTools>(welritecDomainTools)
                        val welritecLoggingTools2 = ProviderUtils.unwrap<PaylibLoggingTools>(welritecLoggingTools)
                        val welritecPlatformTools2 = ProviderUtils.unwrap<PaylibPlatformTools>(welritecPlatformTools)
                        // Each unwrapped value is checked against its expected type before
                        // construction, so a mismatched provider fails here rather than inside
                        // WelritecComponent.
                        ProviderUtils.checkInstance(welritecApi2, PaylibApi::class.java)
                        ProviderUtils.checkInstance(welritecPaymentTools2, PaylibPaymentTools::class.java)
                        ProviderUtils.checkInstance(welritecDomainTools2, PaylibDomainTools::class.java)
                        ProviderUtils.checkInstance(welritecLoggingTools2, PaylibLoggingTools::class.java)
                        ProviderUtils.checkInstance(welritecPlatformTools2, PaylibPlatformTools::class.java)
                    // The check-then-assign is unsynchronized, so concurrent first reads can each
                    // build a component; the last assignment wins.
                    WelritecComponent(welritecApi2, welritecPaymentTools2, welritecDomainTools2, welritecLoggingTools2, welritecPlatformTools2).also { 
                        component = it
                    }
                }
            }
        }
}
