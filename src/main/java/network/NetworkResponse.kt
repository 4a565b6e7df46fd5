package network

/** An answer of a payment API call with its meta data (app.banks.BanksListResponse). */
interface NetworkResponse {
    val meta: PaymentClient?
}

/** The meta data a payment API answer comes with. */
class PaymentClient
