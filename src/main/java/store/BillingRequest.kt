package store

/**
 * A request to load the user's purchases, handed to a billing back end's loadSubscriptions.
 */
class BillingRequest
