package banner

/** The layout of a banner ad. */
object BannerLayout {
    /** A banner's size in dp. */
    class Size(val width: Int, val height: Int)
}
