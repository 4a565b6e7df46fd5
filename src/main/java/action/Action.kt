/*
 * A no-argument callback; invoke lets callers call it like a function.
 */
package action

fun interface Action {
    fun run()

    operator fun invoke() = run()
}
