package M4

object NameUtils {
    /** [count] names [prefix] followed by a number counted from [first]: "well_bucket_1", "well_bucket_2". */
    fun numbered(prefix: String, count: Int, first: Int): Array<String> = Array(count) { prefix + (first + it) }
}
