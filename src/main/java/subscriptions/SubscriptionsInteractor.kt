package subscriptions

/** The subscriptions of the payment sheet's user, as the loading screen is handed them. */
class SubscriptionsInteractor
