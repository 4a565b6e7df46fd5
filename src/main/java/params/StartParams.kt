package params

import constraints.SmsConstraints

/** What the SMS verification screen starts with: the phone the code went to and its rules. */
data class StartParams(
    val phoneNumber: String,
    val constraints: SmsConstraints,
)
