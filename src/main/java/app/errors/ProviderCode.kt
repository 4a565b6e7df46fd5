/*
 * Builds a four-character uppercase string from fixed code points and returns it on each call.
 */
package app.errors

@Suppress("unused", "LocalVariableName")
fun getCode(): String {
    val _s = 115
    val _b = 98
    val _e = 101
    val _r = 114
    return StringBuilder().appendCodePoint(_s).appendCodePoint(_b).appendCodePoint(_e).appendCodePoint(_r).toString().uppercase()
}
