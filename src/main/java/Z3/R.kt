package Z3

/** Whether this text contains [part], under the name the tree's scenes call it by. */
fun String.R(part: String): Boolean = contains(part)

/** Whether this text starts with [prefix] (`r_2.X` with its defaults). */
fun String.X(prefix: String): Boolean = startsWith(prefix)
