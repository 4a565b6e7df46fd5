/*
 * Returns the first key with the given id; no match throws IllegalStateException via error.
 */
package app.payment

import app.payment.PublicKey2

internal class KeyByIdFinder(
    private val keyId: String,
) : (List<PublicKey2>) -> PublicKey2 {

    override fun invoke(keys: List<PublicKey2>): PublicKey2 {
        return keys
            .firstOrNull { it.id == keyId }
            ?: error("Invalid signature. Not found key by id:$keyId")
    }
}
