package download

/**
 * Decodes the program's hidden configuration strings (the radar server's login and password). The
 * encoding is the maker's secret and stays hidden: nothing is decoded here, so every value reads as
 * "can't be decoded" (null) and callers fall back to an empty credential.
 */
object StringDecoder {
    fun decode(input: String): ByteArray? = null
}
