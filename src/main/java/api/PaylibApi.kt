package api

import domain.PaylibDomainTools
import logging.PaylibLoggingTools
import payment.PaylibPaymentTools
import platform.PaylibPlatformTools
import java.util.function.Supplier

/** The payment library's entry, as its component holder reads it: a provider of each of its tool sets. */
interface PaylibApi {
    val welritecDomainTools: Supplier<PaylibDomainTools>
    val welritecLoggingTools: Supplier<PaylibLoggingTools>
    val welritecPaymentTools: Supplier<PaylibPaymentTools>
    val welritecPlatformTools: Supplier<PaylibPlatformTools>
}
