/*
 * Opens a payment deeplink only when it is reported as supported, and returns whether the handler
 * processed it. A failure in the support check or in the handler is logged and returned as a
 * failed Result that wraps it in DeeplinkResolveException.
 */
package ru.rustore.sdk.billingclient.deeplink

import config.Config
import deeplinksupport.DeeplinkSupportInteractor
import logging.LoggerFactory
import paydeeplink.DeeplinkHandler
import paydeeplink.PayDeeplinkFactory
import payment.finish.PaylibStateManager
import sbol.SbolAccessibilityInteractor

internal class SbolPayDeeplinkResolver(
    private val welritecStateManager: PaylibStateManager,
    private val deeplinkHandler: DeeplinkHandler,
    private val payDeeplinkFactory: PayDeeplinkFactory,
    private val sbolAccesabilityInteractor: SbolAccessibilityInteractor,
    private val deeplinkSupportInteractor: DeeplinkSupportInteractor,
    private val config: Config,
    loggerFactory: LoggerFactory,
) {
    private val logger = loggerFactory.get(tag = "SbolPayDeeplinkResolver")

    /**
     * Unsupported links give success(false), not a failure. Supported links give whatever
     * processTransitUri returns, called with openByUrl set to null.
     */
    fun openSbolPayDeeplink(payDeeplink: String): Result<Boolean> = runCatching {
        logger.log { "openSbolPayDeeplink: payDeeplink($payDeeplink)" }
        val openResult = runCatching {
            val deeplinkSupported = deeplinkSupportInteractor.isDeeplinkSupported(payDeeplink)
            // The handler is skipped for unsupported links, so a caller must check the Boolean and
            // not only whether the Result succeeded.
            val success = if (deeplinkSupported) {
                deeplinkHandler.processTransitUri(payDeeplink, openByUrl = null)
            } else {
                false
            }
            success
        }

        // A failed open attempt is rethrown wrapped, so the outer result carries it
        openResult.getOrElse { e -> throw DeeplinkResolveException(e) }
    }.onFailure { e ->
        logger.e(e = e) { "openSbolPayDeeplink: ${e.message}" }
    }

    class DeeplinkResolveException : RuntimeException {
        constructor(message: String) : super(message, null)
        /**
         * The wrapper copies the cause's message, so the text logged in onFailure matches the
         * underlying error.
         */
        constructor(cause: Throwable) : super(cause.message, cause)
    }
}
