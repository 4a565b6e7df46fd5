package app.imageloader

/** Fetches images into the disk cache. */
class Fetcher(val diskCache: DiskCache)
