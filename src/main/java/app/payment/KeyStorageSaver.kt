/*
 * Converts key DTOs into keys, saves each one to the cached data source, and returns them.
 */
package app.payment

internal class KeyStorageSaver(
    private val storage: PublicKeyRepository,
) : (List<PublicKeyDto>) -> List<PublicKey2> {

    override fun invoke(keysDto: List<PublicKeyDto>): List<PublicKey2> {
        return keysDto.map { keyDto ->
            check(keyDto.id.isNotBlank())
            PublicKey2(
                id = keyDto.id,
                value = keyDto.value,
            )
        }.also { keys ->
            keys.forEach { key ->
                storage.cachedDataSource.saveKey(key)
            }
        }
    }
}
