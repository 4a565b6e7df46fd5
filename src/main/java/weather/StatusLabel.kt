/*
 * Formats a name with a trailing "?" for the "notProvided" error, and reports that error as
 * visible only while loaded is false.
 */
package weather

import rs.core.event.BooleanSignal

class StatusLabel {
    private val changeEvent = BooleanSignal()
    private var loaded = true
    var enabled = true



    fun reset() {

    }


    fun formatLabel(name: String, error: String): String {
        return if (error == "notProvided") {
            "$name:  ?"
        } else {
            name
        }
    }


    fun isErrorVisible(error: String): Boolean {
        return error == "notProvided" && !loaded
    }

    companion object
}
