package responses

/**
 * A parsed answer of the payment API; jsonString is the body as it came.
 */
abstract class NetworkResponse(val jsonString: String)
