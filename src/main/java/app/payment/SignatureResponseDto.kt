/*
 * Holds a signature value with its keyId and the responseData it covers.
 */
package app.payment

data class SignatureResponseDto(
    val keyId: String,
    val value: String,
    val responseData: String
)
