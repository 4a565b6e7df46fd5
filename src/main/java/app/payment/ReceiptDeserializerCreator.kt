/*
 * Zero-argument function object whose invoke returns ReceiptDeserializer() built without
 * arguments.
 */
package app.payment

import kotlin.jvm.internal.Lambda

object ReceiptDeserializerCreator : Lambda<Any>(0), () -> Any {
    override fun invoke() = ReceiptDeserializer()
}
