/*
 * Open base class for this SDK's runtime errors; GmarktError extends it to pass a composed
 * message.
 */
package ru.rustore.sdk.billingclient.errors

internal open class GmarktException(message: String) : RuntimeException(message)
