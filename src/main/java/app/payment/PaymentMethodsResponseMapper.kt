/*
 * Turns the JSON text of an ErrorEvent into a PaymentExtrasResponseDto that lists the available
 * payment methods, the selected method and an optional discount. The holder's deserializer builds
 * each method object, and the parser's payment mapper builds the discount.
 */
package app.payment

import org.json.JSONObject

class PaymentMethodsResponseMapper(
    private val mapper: PaymentMethodsParserHolder,
) : (ErrorEvent) -> PaymentExtrasResponseDto {
    override fun invoke(response: ErrorEvent): PaymentExtrasResponseDto {
        val parser = mapper.responseParser
        val holder = parser.paymentMethodsMapperHolder
        // A missing body, paymentMethods or availablePaymentMethods key throws JSONException,
        // because only the discount and the selected method are optional.
        val body = JSONObject(response.jsonString).getJSONObject("body")
        val methods = body.getJSONObject("paymentMethods")
        // When the discount key is absent, this is null and the result's discount stays null.
        val discount = body.optJSONObject("discount")
        val arr = methods.getJSONArray("availablePaymentMethods")
        val available = buildList {
            // Methods keep the order they have in the array, and a failure in any one of them
            // propagates.
            for (index in 0 until arr.length()) {
                val pm = arr.getJSONObject(index)
                add(holder.paymentMethodDeserializer.deserialize(pm))
            }
        }
        // A missing or malformed selected method is treated as no selection.
        val selected = runCatching {
            holder.paymentMethodDeserializer.deserialize(methods.getJSONObject("selectedPaymentMethod"))
        }.getOrNull()
        return PaymentExtrasResponseDto(
            paymentMethodsInfo = PaymentMethodsInfo(
                availablePaymentMethods = available,
                selectedPaymentMethod = selected,
            ),
            discount = discount?.let { parser.paymentMapper.toDiscount(it) },
        )
    }
}
