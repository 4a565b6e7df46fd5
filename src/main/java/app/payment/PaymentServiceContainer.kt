/*
 * Extends ServiceRegistry with payment-side objects, each held in a Lazy so it is built on first
 * .value access and then reused. Reading orderFlow resolves purchaseFlow, which resolves
 * paymentClient and the registry's other lazies on demand, so constructing the container builds
 * none of them up front.
 */
package app.payment

import android.content.Context
import resources.ResourceSet
import ru.rustore.sdk.billingclient.model.common.ConsoleApplicationId

class PaymentServiceContainer(
    context: Context,
    id: ConsoleApplicationId,
    payConfig: Map<String, String>
) : ServiceRegistry(context, id, payConfig) {

    val paymentClient: Lazy<PaymentContext> = lazy(PaymentClientFactory(context))
    /**
     * The lambda reads purchaseFlow only when it runs, so naming a property declared further down
     * works as long as orderFlow.value is not read during construction.
     */
    val orderFlow: Lazy<PlayTask> =
        lazy { PlayTask(playClient.value, purchaseFlow.value) }

    val userStore: Lazy<UserStorage> = lazy(UserStorageFactory)

    val purchaseFlow: Lazy<SessionController> = lazy {
        SessionController(
            authorizedSessionFactory = authorizedSessionFactory.value,
            networkDependencies = networkDependencies.value,
            paymentClient = paymentClient.value,
            sessionStore = sessionStore.value,
            clientSettings = clientSettings.value,
            appInfo = appInfo.value
        )
    }

    val userStorage: Lazy<ClientInfo> = lazy(ClientInfoFactory)

    val subscriptions: Lazy<Subscriptions> = lazy {
        Subscriptions.create(
            certificateResources.value,
        )
    }

    val useCases: Lazy<ResourceSet> = lazy {
        ResourceSet(
            stringResources = stringResources.value,
            imageResources = imageResources.value,
            colorResources = colorResources.value,
            themeResources = themeResources.value
        )
    }


    companion object {
        @Volatile
        internal var instance: PaymentServiceContainer? = null

    }
}
