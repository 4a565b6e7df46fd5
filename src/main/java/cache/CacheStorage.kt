package cache

import android.content.Context

/** The payment domain's cache storage (AppComponent.getCacheStorage); nothing calls a member of it. */
class CacheStorage(val context: Context)
