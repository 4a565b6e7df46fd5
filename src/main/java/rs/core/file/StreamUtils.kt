package rs.core.file

import java.io.InputStream
import java.io.OutputStream

object StreamUtils {
    /** Copies all of [input] to [output], then closes both. */
    fun copy(input: InputStream, output: OutputStream) {
        input.use { i -> output.use { o -> i.copyTo(o) } }
    }
}
