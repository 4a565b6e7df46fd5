/*
 * Wraps another string supplier and returns its result on each call.
 */
package http.logging

class StringFunction(val function: Function0<String>) : Function0<String> {

    override fun invoke(): String {
        return function()
    }

}
