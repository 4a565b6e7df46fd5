/*
 * Turns payment methods into list items in their original order. Unavailable methods are dropped,
 * and the item equal to selectedMethod is marked selected.
 */
package app.payment

public object PaymentMethodItems {

  @JvmStatic
  public fun buildPaymentMethodList(
    methods: List<PaymentMethod>,
    selectedMethod: PaymentMethod?,
  ): List<PaymentMethodItem> = buildList {
    // With a null selectedMethod, no item is selected.
    methods
      .filterNot { it is PaymentMethod.Unavailable }
      .mapTo(this) {
        PaymentMethodItem(
          paymentMethod = it,
          isSelected = it == selectedMethod,
        )
      }
  }
}
