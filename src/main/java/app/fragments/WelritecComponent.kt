package app.fragments

import api.PaylibApi
import domain.PaylibDomainTools
import logging.PaylibLoggingTools
import payment.PaylibPaymentTools
import platform.PaylibPlatformTools

/** What the payment library's component offers its screens. */
interface WelritecFacade

/** The payment library's component, built from its API and tool sets (WelritecComponentHolder builds it once). */
class WelritecComponent(
    val api: PaylibApi,
    val paymentTools: PaylibPaymentTools,
    val domainTools: PaylibDomainTools,
    val loggingTools: PaylibLoggingTools,
    val platformTools: PaylibPlatformTools,
) : WelritecFacade
