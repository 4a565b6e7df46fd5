package cachefactory

import android.content.Context
import cache.CacheStorage
import providers.Provider

/** Makes the payment domain's cache storage for the context given. */
class CacheStorageFactory(private val context: Provider) : Provider {
    override fun get(): Any = CacheStorage(context.get() as Context)
}
