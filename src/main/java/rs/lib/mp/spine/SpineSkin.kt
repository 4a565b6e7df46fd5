/*
 * Holds a native skin pointer together with its skin name.
 */
package rs.lib.mp.spine

open class SpineSkin(var cptr: Long, val name: String) {
}
