package welritec.tbank

/**
 * Lazy log message reporting whether the welritec T-Bank flag is enabled.
 */
internal class WelritecTBankEnabledMessage(private val isEnabled: Boolean) : () -> Any {
    override fun invoke(): Any {
        return "isTBankAvailable isWelritecTBankEnabled($isEnabled)"
    }
}
