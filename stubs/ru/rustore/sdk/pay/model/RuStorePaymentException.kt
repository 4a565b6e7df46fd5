// Stand-in for the RuStore Pay SDK (ru.rustore.sdk:pay), which no repository here serves:
// the payment errors the SDK reports.
package ru.rustore.sdk.pay.model

import ru.rustore.sdk.core.exception.RuStoreException

sealed class RuStorePaymentException(message: String?) : RuStoreException(message) {
    class ProductPurchaseCancelled : RuStorePaymentException("Product purchase cancelled")

    class ApplicationSchemeWasNotProvided : RuStorePaymentException("Application scheme was not provided")

    class RuStorePayClientNotCreated(message: String) : RuStorePaymentException(message)

    class RuStorePayInvalidActivePurchase(message: String) : RuStorePaymentException(message)

    class RuStorePaySignatureException : RuStorePaymentException("Signature verification failed")

    class RuStorePaymentCommonException(message: String) : RuStorePaymentException(message)

    class RuStorePaymentNetworkException(val code: String?, message: String?) : RuStorePaymentException(message)
}
