/*
 * Lazily builds a log line reporting whether T-Bank support is flagged as available.
 */
package welritec.tbank

internal class TBankSupportedMessage(private val isWelriTecSupportTBank: Boolean) : () -> Any {
    override fun invoke(): Any {
        return "isTBankAvailable isTBankSupported($isWelriTecSupportTBank)"
    }
}
