package inject

import injection.LazyValue
import providers.InstanceProvider
import providers.Provider

/** A provider that asks the one it wraps once, on its first get, and keeps that value. */
class CachingProvider(private val source: Provider) : InstanceProvider, LazyValue {
    private val value by lazy { source.get() }

    override fun get(): Any? = value
}

/** The lazy providers of AppComponent: the value is made on the first get. */
object LazyProviders {
    @JvmStatic
    fun of(source: Provider): Provider = CachingProvider(source)
}

/** The scoped providers of AppComponent: one value for the component's life. */
object ScopedProviders {
    @JvmStatic
    fun of(source: Provider): Provider = CachingProvider(source)
}
