/*
 * A Throwable whose only state is an SmsConstraints value, compared by data-class equality.
 */
package sms.verification

import constraints.SmsConstraints

data class SmsCodeVerificationException(
    val constraints: SmsConstraints
) : Throwable() {
}
