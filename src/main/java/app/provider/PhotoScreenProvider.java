/*
 * Builds a new PhotoScreen on each get(). It takes a PhotoSource from the config provider's
 * account store and a LoggerFactory from the second provider.
 */
package app.provider;

import app.di2.AppComponent;
import logging.LoggerFactory;
import photosource.PhotoSource;
import inject.Checks;
import providers.Provider;

public final class PhotoScreenProvider implements Provider {
    public final AppComponent.ConfigProvider source;
    public final javax.inject.Provider dataProvider;

    public PhotoScreenProvider(AppComponent.ConfigProvider source, AppComponent.CountryProvider dataProvider) {
        this.source = source;
        // Kept as a plain javax.inject.Provider; its get() result is cast to LoggerFactory in
        // get().
        this.dataProvider = dataProvider;
    }

    @Override
    public Object get() {
        PhotoSource photoSource = (PhotoSource) Checks.fromProvides(source.source.getAccountStore());
        return new PhotoScreen(
                photoSource,
                (LoggerFactory) dataProvider.get()
        );
    }
}
