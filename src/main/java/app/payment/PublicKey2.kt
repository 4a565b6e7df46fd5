/*
 * Holds a key id and value, and construction throws IllegalStateException when the value is blank.
 */
package app.payment

data class PublicKey2(
    val id: String,
    val value: String,
) {
    init {
        check(!value.isBlank())
    }

    override fun toString(): String = "PublicKey(id=PublicKeyId(value=$id), value=$value)"
}
