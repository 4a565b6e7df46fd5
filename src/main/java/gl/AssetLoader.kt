package gl

/** Loads what a renderer needs before its first frame; the renderer draws once nothing is loading. */
interface AssetLoader {
    fun isLoading(): Boolean
}
