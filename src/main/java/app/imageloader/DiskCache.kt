package app.imageloader

import android.content.Context

/** The loader's disk cache of fetched images, in the app's cache folder. */
class DiskCache(val context: Context)
