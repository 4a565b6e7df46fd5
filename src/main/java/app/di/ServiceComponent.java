/*
 * Builds an object graph from logging and platform tools and hands out its parts: an HTTP network
 * client factory, a screen model, payment options and payment resources. The constructor links
 * providers into a chain. Context and logger-factory suppliers feed client settings, which feed a
 * payment client. That client and the environment feed a payment service factory, then a request
 * factory, handler and pipeline, ending in a network client factory wrapped by LazyValues.of. Both
 * suppliers read from the tools on every get, so values are looked up when a provider is asked,
 * not at construction.
 */
package app.di;

import android.content.Context;

import api.ServiceApi;

import environment.EnvironmentFactory;

import injection.CachedProviders;
import inject.Checks;
import injection.LazyValue;
import injection.LazyValues;

import network.http.HttpNetworkClientFactory;
import network.http.NetworkClientCreator;
import network.http.NetworkClientFactory;
import network.http.RequestFactory;
import network.http.RequestHandler;
import network.http.RequestPipeline;

import payments.ClientSettingsFactory;
import payments.PaymentOptions;
import payments.PaymentResources;
import payments.PaymentServiceFactory;

import platform.PaylibPlatformTools;

import providers.InstanceProvider;

import logging.PaylibLoggingTools;

import viewmodels.ScreenModel;

public final class ServiceComponent implements ServiceApi {
    /**
     * Holds the NetworkClientFactory wrapped by LazyValues.of; httpNetworkClientFactory casts
     * whatever get returns to NetworkClientCreator, so a value of another type throws
     * ClassCastException there.
     */
    public final LazyValue networkClient;
    public final PaylibPlatformTools platformTools;
    public final ContextSupplier contextSupplier;
    public final InstanceProvider environmentProvider;
    public final InstanceProvider screenModelProvider;
    public final SettingsSupplier settingsSupplier;

    public ServiceComponent(PaylibLoggingTools loggingTools, PaylibPlatformTools platformTools) {
        super();
        this.platformTools = platformTools;
        // Must be assigned before the payment service factory below is built, because that
        // constructor is handed this field; Java leaves unassigned fields null, so moving this
        // line later would pass null.
        this.environmentProvider = CachedProviders.cached(EnvironmentFactory.Holder.INSTANCE);
        // Both suppliers are set here, ahead of the chain and the screen model that take
        // this.contextSupplier and this.settingsSupplier; reordering would hand them null.
        this.contextSupplier = new ContextSupplier(platformTools);
        this.settingsSupplier = new SettingsSupplier(loggingTools);
        // Wires the provider chain that ends in the lazily created network client.
        InstanceProvider clientSettingsProvider = CachedProviders.cached(new ClientSettingsFactory(this.contextSupplier, this.settingsSupplier));
        // The client settings provider built just above is the payment client's only input, and
        // that client's provider goes with the environment into the payment service factory.
        InstanceProvider paymentClientProvider = CachedProviders.cached(new PaymentClient(clientSettingsProvider));
        InstanceProvider paymentServiceProvider = CachedProviders.cached(new PaymentServiceFactory(this.environmentProvider, paymentClientProvider));
        // From here the objects are built directly, not through CachedProviders.cached, each
        // taking the one before: request factory, handler, pipeline.
        RequestFactory requestFactory = new RequestFactory(paymentServiceProvider);
        RequestHandler requestHandler = new RequestHandler(requestFactory);
        RequestPipeline requestPipeline = new RequestPipeline(requestHandler);
        this.networkClient = LazyValues.of(new NetworkClientFactory(requestPipeline));
        // The screen model takes the same two suppliers as the client settings but sits outside
        // the network chain.
        this.screenModelProvider = CachedProviders.cached(new RadarViewModel(this.contextSupplier, this.settingsSupplier));
    }

    @Override
    public final HttpNetworkClientFactory httpNetworkClientFactory() {
        // Builds a new HttpNetworkClientFactory on each call, around the value networkClient.get
        // returns at that moment.
        return new HttpNetworkClientFactory((NetworkClientCreator) this.networkClient.get());
    }

    @Override
    public final ScreenModel screenModel() {
        // Casts the provider's value to ScreenModel, so the provider must yield that type or the
        // cast throws ClassCastException.
        return (ScreenModel) this.screenModelProvider.get();
    }

    @Override
    public final PaymentOptions paymentOptions() {
        // Returns a fresh, unconfigured PaymentOptions on every call.
        return new PaymentOptions();
    }

    @Override
    public final PaymentResources paymentResources() {
        // Reads the context from platformTools at call time and passes it through Checks.notNull
        // before building a new PaymentResources on every call.
        return new PaymentResources((Context) Checks.notNull(this.platformTools.getContext()));
    }

    /**
     * Provider whose get asks the platform tools for their context on every call and returns it
     * through Checks.notNull, instead of storing a context once.
     */
    public static final class ContextSupplier implements InstanceProvider {
        public final PaylibPlatformTools source;

        public ContextSupplier(PaylibPlatformTools source) {
            super();
            this.source = source;
        }

        @Override
        public final Object get() {
            return Checks.notNull(this.source.getContext());
        }
    }

    /**
     * Provider whose get returns the logging tools' logger factory, read anew on every call and
     * passed through Checks.notNull.
     */
    public static final class SettingsSupplier implements InstanceProvider {
        public final PaylibLoggingTools host;

        public SettingsSupplier(PaylibLoggingTools host) {
            super();
            this.host = host;
        }

        @Override
        public final Object get() {
            return Checks.notNull(this.host.getLoggerFactory());
        }
    }
}
