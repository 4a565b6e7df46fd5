/*
 * Builds the back URL from the "scheme" parameter; missing params or key throws a payment
 * exception.
 */
package app.payment

import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.Url

class BackUrlProvider(
    private val dataSource: SchemeDataSource,
) {
    fun getBackUrl(): Url {
        val scheme = dataSource.params?.get("scheme")
            ?: throw RuStorePaymentException.ApplicationSchemeWasNotProvided()

        return Url("$scheme://rustore/sdkPay/back")
    }
}
