/*
 * Factory that builds a new PaymentExtrasConverter on every get call. It keeps the eight providers
 * given at construction. In get it pulls one value from each provider, casts it to the type the
 * converter's constructor expects and passes the values in order. The payment method selector
 * comes from the payment provider's component and is checked for null first.
 */
package inject;

import app.analytics.AnalyticsTracker;
import app.sync.AsyncSource;
import app.sync.AsyncStore;
import inject.Checks;
import inject.Factory;
import providers.InstanceProvider;
import app.fragments.WelritecComponent;
import checkout.PaymentMethodSelector;
import products.ProductRepository;
import providers.Provider;
import app.payment.PurchaseRepository;
import navigation.Router;

public final class AppDependenciesProvider implements Factory {
    public final WelritecComponent.PaymentProvider paymentProvider;
    public final Provider purchaseProvider;
    public final Provider productProvider;
    public final Provider sessionProvider;
    public final Provider userProvider;
    public final Provider analyticsProvider;
    public final Provider billingProvider;
    public final Provider cryptoProvider;

    /**
     * The session, purchase, product and user providers arrive as WelritecComponent subtypes but
     * are stored as plain Provider, so get must cast their results.
     */
    public AppDependenciesProvider(WelritecComponent.SessionProvider sessionProvider, WelritecComponent.PurchaseProvider purchaseProvider, WelritecComponent.ProductProvider productProvider, WelritecComponent.UserProvider userProvider, Provider analyticsProvider, Provider billingProvider, InstanceProvider cryptoProvider, WelritecComponent.PaymentProvider paymentProvider) {
        this.sessionProvider = sessionProvider;
        this.purchaseProvider = purchaseProvider;
        this.productProvider = productProvider;
        this.userProvider = userProvider;
        this.analyticsProvider = analyticsProvider;
        this.billingProvider = billingProvider;
        this.cryptoProvider = cryptoProvider;
        this.paymentProvider = paymentProvider;
    }

    @Override
    public final Object get() {
        // If a provider returns another type, the matching cast throws ClassCastException; only
        // the selector goes through Checks.notNull.
        return new PaymentExtrasConverter((AsyncSource) this.sessionProvider.get(), (PurchaseRepository) this.purchaseProvider.get(), (ProductRepository) this.productProvider.get(), (AsyncStore) this.userProvider.get(), (AnalyticsTracker) this.analyticsProvider.get(), (ru.rustore.sdk.billingclient.k1.a_2) this.billingProvider.get(), (Router) this.cryptoProvider.get(), (PaymentMethodSelector) Checks.notNull(this.paymentProvider.component.paymentMethodSelector()));
    }
}
