package config

/**
 * Feature switches of the payment sheet's network layer.
 */
class PaymentFeatureFlags
