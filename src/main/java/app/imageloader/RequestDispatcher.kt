package app.imageloader

/** Hands a request to the memory cache, else to the fetcher, by its resolved key. */
class RequestDispatcher(val memoryCache: MemoryCache, val fetcher: Fetcher, val keyResolver: KeyResolver)
