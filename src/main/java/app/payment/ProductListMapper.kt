/*
 * Converts bank app DTOs to bank app models one to one, keeping input order and wrapping each
 * name, logo URL, package name and schema in its value type.
 */
package app.payment

import ru.rustore.sdk.pay.model.PackageName
import ru.rustore.sdk.pay.model.Url

/**
 * Maps {@link BankAppDto} to {@link BankApp}.
 */
class ProductListMapper(
    private val mapper: CardRepository,
) {

    operator fun invoke(list: List<BankAppDto>): List<BankApp> {
        // Sized to the input, so an empty list gives an empty result.
        val result: ArrayList<BankApp> = ArrayList(list.size)
        val iterator: Iterator<BankAppDto> = list.iterator()
        while (iterator.hasNext()) {
            val item: BankAppDto = iterator.next()
            val rules: ProductRules = mapper.productRules
            result.add(
                BankApp(
                    id = ProductId2(item.name),
                    icon = Url(item.logoUrl),
                    packageName = PackageName(item.packageName),
                    scheme = ProductPrice(item.schema),
                ),
            )
        }
        return result
    }
}
