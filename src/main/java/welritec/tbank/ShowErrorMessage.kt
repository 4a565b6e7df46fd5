/*
 * A lazy log message supplier that always yields the text showError.
 */
package welritec.tbank

internal object ShowErrorMessage : () -> Any {
    override fun invoke(): Any = "showError"
}
