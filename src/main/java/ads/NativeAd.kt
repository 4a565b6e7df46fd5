package ads

/** A loaded native ad of one network; destroy() frees it once it is no longer shown. */
interface NativeAd {
    fun destroy()
}
