package paymentstatus

/** How a payment ended according to the server's status. */
enum class PaymentStatusCode { SUCCESSFUL, CLOSED_BY_USER, UNHANDLED, TIMEOUT }
