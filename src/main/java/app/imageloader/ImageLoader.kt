/*
 * Holds the loader's parts as lazy values, each built on first access of value. Building one
 * builds the parts it takes as arguments, so engine pulls in the executor, pool, dispatcher,
 * displayer and listener. The shared instance is volatile and is not set here.
 */
package app.imageloader

import android.content.Context
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ImageLoader(context: Context) {
    val lruCache = lazy {
        // The cache gets a third of the heap limit in KB. For example, a 256 MB heap gives 262144
        // KB, so 87381 KB.
        val maxMemory = ((Runtime.getRuntime().maxMemory() / 1024).toInt())
        BitmapLruCache(maxMemory / 3)
    }

    val executor = lazy {
        val cores = Runtime.getRuntime().availableProcessors()
        ThreadPoolExecutor(
            cores + 1, cores * 2 + 2,
            60L, TimeUnit.SECONDS,
            LinkedBlockingQueue()
        )
    }

    val bitmapPool = lazy { BitmapPool() }
    val memoryCache = lazy { MemoryCache(lruCache.value) }
    val diskCache = lazy { DiskCache(context) }
    val fetcher = lazy { Fetcher(diskCache.value) }
    /**
     * keyResolver is declared below, but it is read only when dispatcher is first used, after
     * construction.
     */
    val dispatcher = lazy { RequestDispatcher(memoryCache.value, fetcher.value, keyResolver.value) }
    val displayer = lazy { ImageDisplayer(context) }
    val listener = lazy { Listener() }
    val keyResolver = lazy { KeyResolver() }
    val engine = lazy { ImageEngine(executor.value, bitmapPool.value, dispatcher.value, displayer.value, listener.value) }

    companion object {
        @JvmField
        @Volatile
        var instance: ImageLoader? = null
    }
}
