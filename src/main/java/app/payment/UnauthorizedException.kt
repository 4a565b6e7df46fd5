/*
 * Signals that an unauthorized user tried to buy a subscription, carrying the authUrl to send them
 * to.
 */
package app.payment

import ru.rustore.sdk.pay.model.Url

class UnauthorizedException(val authUrl: Url) :
    Throwable(message = "Unauthorized user can not purchase subscription", cause = null)
