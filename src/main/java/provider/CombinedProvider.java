/*
 * Factory that builds a new CombinedService on every get() call, taking a LoggingFormatter and
 * MarkerOptions from the two injected providers at that moment instead of caching them.
 */
package provider;

import component.ComponentProviders;
import di.InstanceFactory;
import logging.LoggingFormatter;
import markers.MarkerOptions;

public final class CombinedProvider implements InstanceFactory {
    public final ComponentProviders.FormatterProvider firstProvider;
    public final ComponentProviders.MarkerOptionsProvider secondProvider;

    public CombinedProvider(ComponentProviders.FormatterProvider firstProvider, ComponentProviders.MarkerOptionsProvider secondProvider) {
        this.firstProvider = firstProvider;
        this.secondProvider = secondProvider;
    }

    @Override
    public final Object get() {
        // Each provider's untyped get() result is cast here, so a provider that returns another
        // type fails on this line with ClassCastException.
        return new CombinedService((LoggingFormatter) firstProvider.get(), (MarkerOptions) secondProvider.get());
    }
}
