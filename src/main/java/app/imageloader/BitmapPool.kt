package app.imageloader

/** The image engine's pool of bitmaps for reuse; the loader creates one per engine. */
class BitmapPool
