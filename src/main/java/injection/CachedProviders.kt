package injection

import inject.CachingProvider
import providers.InstanceProvider
import providers.Provider

/** A value made on its first get (ServiceComponent's network client). */
interface LazyValue : Provider

/** ServiceComponent's cached providers: each shared object is made once. */
object CachedProviders {
    @JvmStatic
    fun cached(source: Provider): InstanceProvider = CachingProvider(source)
}

object LazyValues {
    @JvmStatic
    fun of(source: Provider): LazyValue = CachingProvider(source)
}
