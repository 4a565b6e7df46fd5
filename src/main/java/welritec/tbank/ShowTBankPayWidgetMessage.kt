/*
 * Lazily builds a log line reporting the forced T-Bank pay widget flag.
 */
package welritec.tbank

internal class ShowTBankPayWidgetMessage(private val value: Boolean) : () -> Any {
    override fun invoke(): Any {
        return "isTBankAvailable showTBankPayWidgetForcibly($value)"
    }
}
