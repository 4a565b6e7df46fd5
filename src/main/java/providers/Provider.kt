package providers

/** A provider of the payment library's dependency graph. */
interface Provider : javax.inject.Provider<Any?>

/** A provider that hands out an instance (the payment service graph's providers). */
interface InstanceProvider : Provider
