/*
 * Dependency container that builds app services from three tool interfaces and a ProviderModule.
 * Each small nested Provider reads one value from a tool through Checks.fromComponent. The
 * constructor chains these into factories wrapped by ScopedProviders or LazyProviders, and the
 * getters return whatever those wrappers yield. The create methods instead build a new object on
 * every call from current tool values plus shared provider results. Construction order matters,
 * because later factories take providers created earlier as inputs.
 */
package app.di2;

import account.AccountInfo;

import android.content.Context;

import app.provider.PhotoScreenProvider;
import app.sync.AsyncStore;

import appcore.AppConfig;
import auth.AuthInfo;
import cache.CacheStorage;
import cachefactory.CacheStorageFactory;
import domain.PaylibDomainTools;
import featurefactory.FeatureFlagsFactory;
import features.FeatureFlags;
import info.InfoProvider;
import inject.Checks;
import inject.LazyProviders;
import inject.ScopedProviders;
import location.LocationInfo;
import logging.LoggerFactory;
import logging.PaylibLoggingTools;
import network.NetworkStore;
import networkfactory.NetworkStoreFactory;
import params.SessionParams;
import params.SyncParams;
import payment.PaylibPaymentTools;
import checkout.PaymentMethodSelector;
import paymentmethods.PaymentMethodSelectorFactory;
import platform.PaylibPlatformTools;
import preferences.Settings;
import profile.ProfileSource;
import profilerepo.ProfileRepo;
import providers.Provider;
import remote.RemoteConfigSource;
import remoteconfig.RemoteConfig;
import session.SessionConfig;
import sessionfactory.SessionTrackerFactory;
import sessiontracking.SessionTracker;
import store.ItemStore;
import storefactories.ItemStoreFactory;
import storefactories.SettingsStoreFactory;
import trackers.DeviceInfoFactory;
import trackers.RequestTrackerFactory;
import trackers.TrackerCoreFactory;
import tracking.DeviceInfo;
import tracking.RequestTracker;
import user.UserInfo;
import usersettings.AsyncStoreFactory;
import usersettings.UserSettings;

public final class AppComponent implements PaylibDomainTools {
    /**
     * Holds the payment tools; the create methods read user info, profile source and remote config
     * source from it directly.
     */
    public final PaylibPaymentTools sessionSource;
    /**
     * Holds the platform tools; the create methods read account info and context from it.
     */
    public final PaylibPlatformTools sessionProvider;
    /**
     * Holds the logging tools; createUserSettings and createProfileRepo read the logger factory
     * from it.
     */
    public final PaylibLoggingTools providerFactory;
    /**
     * Wraps JsonProvider's shared instance; getRemoteConfig casts its value to Json.
     */
    public final Provider jsonProvider;
    /**
     * Despite its name, this yields the LoggerFactory. Most factories built in the constructor
     * take it as an input.
     */
    public final CountryProvider countryProvider;
    /**
     * A raw factory, not wrapped, shared as input by the request-tracker and device-info
     * factories.
     */
    public final TrackerCoreFactory authFactory;
    public final Provider requestTrackerProvider;
    /**
     * Despite its name, this yields DeviceInfo; getDeviceInfo reads it.
     */
    public final Provider authProvider;
    /**
     * Yields the PaymentMethodSelector. ItemStoreFactory and createUserSettings also draw on it.
     */
    public final Provider configProvider;
    /**
     * Yields the ItemStore and feeds AsyncStoreFactory, so it must exist before userProvider is
     * built.
     */
    public final Provider storeProvider;
    /**
     * Yields the AsyncStore shared by getAccountStore, createUserSettings, createSessionParams and
     * createSyncParams.
     */
    public final Provider userProvider;
    /**
     * Kept as a field because both the session-tracker and cache-storage factories take it.
     */
    public final ContextProvider contextSource;
    public final Provider sessionTrackerProvider;
    public final Provider cacheStorageProvider;
    /**
     * Despite its name, this yields FeatureFlags, built from auth info and the logger factory.
     */
    public final Provider locationProvider;
    /**
     * Despite its name, this yields the NetworkStore, built from location info and the logger
     * factory.
     */
    public final Provider pushProvider;

    /**
     * Each nested provider reads its value from the tool on every get call and passes it through
     * Checks.fromComponent; none of them stores the result.
     */
    public static final class AccountProvider implements Provider {
        public final PaylibPlatformTools source;

        public AccountProvider(PaylibPlatformTools welritecPlatformTools) {
            this.source = welritecPlatformTools;
        }

        @Override
        public final Object get() {
            return (AccountInfo) Checks.fromComponent(this.source.getAccountInfo());
        }
    }

    public static final class AuthProvider implements Provider {
        public final PaylibPaymentTools source;

        public AuthProvider(PaylibPaymentTools welritecPaymentTools) {
            this.source = welritecPaymentTools;
        }

        @Override
        public final Object get() {
            return (AuthInfo) Checks.fromComponent(this.source.getAuthInfo());
        }
    }

    public static final class ConfigProvider implements Provider {
        public final PaylibPaymentTools source;

        public ConfigProvider(PaylibPaymentTools welritecPaymentTools) {
            this.source = welritecPaymentTools;
        }

        @Override
        public final Object get() {
            return (AppConfig) Checks.fromComponent(this.source.getAppConfig());
        }
    }

    public static final class ContextProvider implements Provider {
        public final PaylibPlatformTools source;

        public ContextProvider(PaylibPlatformTools welritecPlatformTools) {
            this.source = welritecPlatformTools;
        }

        @Override
        public final Object get() {
            return (Context) Checks.fromComponent(this.source.getContext());
        }
    }

    /**
     * Despite its name, this returns the logger factory from the logging tools.
     */
    public static final class CountryProvider implements Provider {
        public final PaylibLoggingTools source;

        public CountryProvider(PaylibLoggingTools welritecLoggingTools) {
            this.source = welritecLoggingTools;
        }

        @Override
        public final Object get() {
            return (LoggerFactory) Checks.fromComponent(this.source.getLoggerFactory());
        }
    }

    public static final class LocationProvider implements Provider {
        public final PaylibPaymentTools source;

        public LocationProvider(PaylibPaymentTools welritecPaymentTools) {
            this.source = welritecPaymentTools;
        }

        @Override
        public final Object get() {
            return (LocationInfo) Checks.fromComponent(this.source.getLocationInfo());
        }
    }

    /**
     * The only nested provider backed by ProviderModule rather than a tool interface; it supplies
     * the session config to AsyncStoreFactory.
     */
    public static final class SessionProvider implements Provider {
        public final ProviderModule source;

        public SessionProvider(ProviderModule providerModule) {
            this.source = providerModule;
        }

        @Override
        public final Object get() {
            return (SessionConfig) Checks.fromComponent(this.source.getConfig());
        }
    }

    public static final class SettingsProvider implements Provider {
        public final PaylibPaymentTools source;

        public SettingsProvider(PaylibPaymentTools welritecPaymentTools) {
            this.source = welritecPaymentTools;
        }

        @Override
        public final Object get() {
            return (Settings) Checks.fromComponent(this.source.getSettings());
        }
    }

    public static final class UserProvider implements Provider {
        public final PaylibPaymentTools source;

        public UserProvider(PaylibPaymentTools welritecPaymentTools) {
            this.source = welritecPaymentTools;
        }

        @Override
        public final Object get() {
            return (UserInfo) Checks.fromComponent(this.source.getUserInfo());
        }
    }

    /**
     * Statement order is the dependency order: countryProvider comes before every factory that
     * takes it, authFactory before the tracker factories, and configProvider before storeProvider,
     * which comes before userProvider.
     */
    public AppComponent(ProviderModule providerModule, PaylibLoggingTools welritecLoggingTools, PaylibPaymentTools welritecPaymentTools, PaylibPlatformTools welritecPlatformTools) {
        this.sessionSource = welritecPaymentTools;
        this.sessionProvider = welritecPlatformTools;
        this.providerFactory = welritecLoggingTools;
        this.jsonProvider = ScopedProviders.of(JsonProvider.JsonHolder.INSTANCE);
        this.countryProvider = new CountryProvider(welritecLoggingTools);
        this.authFactory = new TrackerCoreFactory(this.countryProvider);
        this.requestTrackerProvider = LazyProviders.of(new RequestTrackerFactory(this.authFactory, this.countryProvider));
        this.authProvider = LazyProviders.of(new DeviceInfoFactory(this.authFactory, this.countryProvider));
        this.configProvider = ScopedProviders.of(new PaymentMethodSelectorFactory(this.countryProvider));
        this.storeProvider = ScopedProviders.of(new ItemStoreFactory(this.configProvider));
        // These three providers stay local; only the AsyncStoreFactory built below keeps
        // references to them.
        AccountProvider accountProvider = new AccountProvider(welritecPlatformTools);
        SessionProvider sessionConfigProvider = new SessionProvider(providerModule);
        UserProvider userInfoProvider = new UserProvider(welritecPaymentTools);
        this.userProvider = ScopedProviders.of(new AsyncStoreFactory(this.storeProvider, accountProvider, sessionConfigProvider, userInfoProvider, this.countryProvider));
        this.contextSource = new ContextProvider(welritecPlatformTools);
        this.sessionTrackerProvider = LazyProviders.of(new SessionTrackerFactory(this.contextSource));
        this.cacheStorageProvider = LazyProviders.of(new CacheStorageFactory(this.contextSource));
        AuthProvider authInfoProvider = new AuthProvider(welritecPaymentTools);
        this.locationProvider = LazyProviders.of(new FeatureFlagsFactory(authInfoProvider, this.countryProvider));
        SettingsProvider settingsProvider = new SettingsProvider(welritecPaymentTools);
        LazyProviders.of(new SettingsStoreFactory(settingsProvider, this.countryProvider));
        LocationProvider locationInfoProvider = new LocationProvider(welritecPaymentTools);
        this.pushProvider = LazyProviders.of(new NetworkStoreFactory(locationInfoProvider, this.countryProvider));
        ConfigProvider appConfigProvider = new ConfigProvider(welritecPaymentTools);
        LazyProviders.of(new PhotoScreenProvider(appConfigProvider, this.countryProvider));
    }

    @Override
    public final RequestTracker getRequestTracker() {
        return (RequestTracker) this.requestTrackerProvider.get();
    }

    @Override
    public final UserSettings createUserSettings() {
        // Builds a new UserSettings on each call. User, account and logger are read fresh from the
        // tools, while the AsyncStore and selector come from the shared providers.
        return new UserSettings((AsyncStore) this.userProvider.get(), (UserInfo) Checks.fromComponent(this.sessionSource.getUserInfo()), (AccountInfo) Checks.fromComponent(this.sessionProvider.getAccountInfo()), (LoggerFactory) Checks.fromComponent(this.providerFactory.getLoggerFactory()), (PaymentMethodSelector) this.configProvider.get());
    }

    @Override
    public final SessionParams createSessionParams() {
        Object companion = SessionParams.Companion;
        AccountInfo accountInfo = (AccountInfo) Checks.fromComponent(this.sessionProvider.getAccountInfo());
        AsyncStore asyncStore = (AsyncStore) this.userProvider.get();
        UserInfo userInfo = (UserInfo) Checks.fromComponent(this.sessionSource.getUserInfo());
        // Argument order is user info, account info, then store, the same order createSyncParams
        // passes.
        return new SessionParams(userInfo, accountInfo, asyncStore);
    }

    @Override
    public final AsyncStore getAccountStore() {
        return (AsyncStore) this.userProvider.get();
    }

    @Override
    public final DeviceInfo getDeviceInfo() {
        return (DeviceInfo) this.authProvider.get();
    }

    @Override
    public final SessionTracker getSessionTracker() {
        return (SessionTracker) this.sessionTrackerProvider.get();
    }

    @Override
    public final ProfileRepo createProfileRepo() {
        // Builds a new ProfileRepo on each call from the current profile source and logger
        // factory.
        return new ProfileRepo((ProfileSource) Checks.fromComponent(this.sessionSource.getProfileSource()), (LoggerFactory) Checks.fromComponent(this.providerFactory.getLoggerFactory()));
    }

    @Override
    public final PaymentMethodSelector getMetricsStore() {
        // Returns the same provider value that createUserSettings passes as its
        // PaymentMethodSelector.
        return (PaymentMethodSelector) this.configProvider.get();
    }

    @Override
    public final CacheStorage getCacheStorage() {
        return (CacheStorage) this.cacheStorageProvider.get();
    }

    @Override
    public final RemoteConfig getRemoteConfig() {
        // Builds a new RemoteConfig on each call; only the Json instance comes from a provider,
        // and the other three inputs are read from the tools.
        return new RemoteConfig((RemoteConfigSource) Checks.fromComponent(this.sessionSource.getRemoteConfigSource()), (AccountInfo) Checks.fromComponent(this.sessionProvider.getAccountInfo()), (Context) Checks.fromComponent(this.sessionProvider.getContext()), (kotlinx.serialization.json.Json) this.jsonProvider.get());
    }

    @Override
    public final InfoProvider createInfoProvider() {
        // Builds a new InfoProvider per call around the platform context.
        return new InfoProvider((Context) Checks.fromComponent(this.sessionProvider.getContext()));
    }

    @Override
    public final FeatureFlags getFeatureFlags() {
        return (FeatureFlags) this.locationProvider.get();
    }

    @Override
    public final NetworkStore getNetworkStore() {
        return (NetworkStore) this.pushProvider.get();
    }

    @Override
    public final ItemStore getStorageClient() {
        return (ItemStore) this.storeProvider.get();
    }

    @Override
    public final SyncParams createSyncParams() {
        AsyncStore asyncStore = (AsyncStore) this.userProvider.get();
        UserInfo userInfo = (UserInfo) Checks.fromComponent(this.sessionSource.getUserInfo());
        AccountInfo accountInfo = (AccountInfo) Checks.fromComponent(this.sessionProvider.getAccountInfo());
        return new SyncParams(userInfo, accountInfo, asyncStore);
    }
}
