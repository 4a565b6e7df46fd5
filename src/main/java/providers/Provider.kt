package providers

/** A provider of the payment library's dependency graph. */
interface Provider : B3.a_2

/** A provider that hands out an instance (the payment service graph's providers). */
interface InstanceProvider : Provider
