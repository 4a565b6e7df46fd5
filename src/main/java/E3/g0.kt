package E3

/** The list's first element, under the name the tree's scenes call it by. */
fun <T> List<T>.g0(): T = first()
