/*
 * Formats a price given in hundredths as a ruble string, for example 12345 gives "123,45 ₽" and
 * 100 gives "1 ₽".
 */
package app.payment

import java.math.BigDecimal

internal object PriceFormatter {
    fun formatPrice(price: Long): String {
        val value = BigDecimal(price).movePointLeft(2)
        return value.toString().replace('.', ',').replace(",00", "") + " ₽"
    }
}
