package yo.lib.mp.model.billing

import app.billing2.BillingService

/** Creates the billing service of a given id ("play", "rustore", "rustore_new", "huawei"); set by the host. */
fun interface BillingServiceFactory {
    fun createBillingService(serviceId: String): BillingService
}
