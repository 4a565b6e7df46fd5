/*
 * Throws IllegalStateException with the message whenever an expected condition is false.
 */
package util

object Utils {
    fun assertTrue(condition: Boolean, message: String) {
        check(condition) { message }
    }
}
