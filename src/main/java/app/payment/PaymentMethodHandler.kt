/*
 * Routes a chosen payment method to its flow after recording the choice in analytics. New card and
 * mobile phone payments signal loading, run their use case with results observed on the main
 * dispatcher and pass the subscription to onSuccess. Binding, external and additional methods only
 * navigate, binding confirmation opens a fragment, and an unsupported method becomes a logged
 * error.
 */
package app.payment

import androidx.core.os.bundleOf
import dispatcher.DispatcherProvider
import reactive.AsyncCallObserveOn
import reactive.AsyncCallSubscribe
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException

class PaymentMethodHandler(
    val purchaseWithNewCardUseCase: PurchaseWithNewCardUseCase,
    val purchaseWithMobilePhoneUseCase: PurchaseWithMobilePhoneUseCase,
    val updateApplicationPurchaseTypeUseCase: UpdateApplicationPurchaseTypeUseCase,
    val updateProductPurchaseTypeUseCase: ProductPurchaseTypeUpdater,
    val setPaymentTypeUseCase: HumTask,
    val router: NavigatorHolder4,
    val analytics: PaySheetAnalytics,
    val logger: ErrorLogger,
) {

    fun handlePaymentMethod(
        purchaseId: PurchaseId,
        invoiceId: InvoiceId,
        productType: ProductType,
        paymentMethod: PaymentMethod,
        onStartLoading: LoadingCallback,
        onError: ErrorCallback,
        onSuccess: SubscriptionCallback,
    ) {
        // Tracking happens before the branch, so every method, including an unsupported one, is
        // recorded.
        analytics.trackPaymentMethodSelected(
            PurchaseTypeMapper.map(productType),
            invoiceId,
            purchaseId,
            paymentMethod,
        )

        when (paymentMethod) {
            is PaymentMethod.NewCard -> {
                // Loading is signalled before the use case call, and only in the two branches that
                // run a purchase.
                onStartLoading.invoke()

                val useCase = purchaseWithNewCardUseCase.invoke(purchaseId, invoiceId)
                // The subscription is handed to onSuccess to hold; the result handler receives
                // this handler, the product type and both ids.
                onSuccess.invoke(
                    AsyncCallSubscribe.subscribe(
                        AsyncCallObserveOn.observeOn(
                            useCase,
                            DispatcherProvider.main(),
                        ),
                        NewCardErrorHandler(onError),
                        NewCardResultHandler(
                            this,
                            productType,
                            invoiceId,
                            purchaseId,
                        ),
                    ),
                )
            }

            is PaymentMethod.Binding -> {
                val bindingId = paymentMethod.bindingId
                router.navigator.openBinding(bindingId)
            }

            is PaymentMethod.ExternalMethod -> {
                router.navigator.openExternalMethod(purchaseId)
            }

            is PaymentMethod.BindingConfirmation -> {
                val bindingId = paymentMethod.bindingId
                val navigatorImpl = NavigatorHolder3(router.navigator)
                // bundleOf only accepts types a Bundle can hold, so BindingId and PurchaseId must
                // be such types or it throws.
                val fragment = BindingConfirmationFragment().apply {
                    arguments = bundleOf(
                        "bindingId" to BindingId(bindingId),
                        "purchaseId" to purchaseId,
                    )
                }

                // The fragment is shown through a NavigatorHolder3 wrapped around the current
                // navigator, and the callback gets that same wrapper and fragment.
                navigatorImpl.showFragment(fragment, FragmentTransactionCallback(navigatorImpl, fragment))
            }

            is PaymentMethod.AdditionalMethod -> {
                router.navigator.openAdditionalMethod(purchaseId)
            }

            is PaymentMethod.MobilePhone -> {
                onStartLoading.invoke()

                // Same shape as the new card branch, with the mobile phone use case and its own
                // handlers.
                val useCase = purchaseWithMobilePhoneUseCase.invoke(purchaseId, invoiceId)
                onSuccess.invoke(
                    AsyncCallSubscribe.subscribe(
                        AsyncCallObserveOn.observeOn(
                            useCase,
                            DispatcherProvider.main(),
                        ),
                        MobilePhoneErrorHandler(onError),
                        MobilePhoneResultHandler(
                            this,
                            productType,
                            invoiceId,
                            purchaseId,
                        ),
                    ),
                )
            }

            is PaymentMethod.Unsupported -> {
                // No loading is started here; the message includes the method's toString, and the
                // error is logged before onError is told.
                val exception = RuStorePaymentException.RuStorePaymentCommonException(
                    "Unsupported payment method: $paymentMethod",
                )
                logger.invoke(exception)
                onError.invoke(exception)
            }
        }
    }
}
