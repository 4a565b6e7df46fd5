/*
 * Bundles a CardVO with a flag for whether selection is shown.
 */
package card.pay

import card.CardVO

internal data class CardPayVO(
    val cardVO: CardVO,
    val showSelection: Boolean
)
