package app.tile

/** What a tile load gave: the picture's bytes (null or empty when there is none) and whether the load succeeded. */
open class TileResult {
    private var data: ByteArray? = null
    private var success = false

    fun data(): Any? = data

    fun isSuccess(): Boolean = success

    fun setResult(bytes: ByteArray?, success: Boolean) {
        data = bytes
        this.success = success
    }
}
