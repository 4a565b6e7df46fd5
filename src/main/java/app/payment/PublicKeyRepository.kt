/*
 * Holds the network and cached public key sources plus a mapper, and exposes only the cached
 * source.
 */
package app.payment

class PublicKeyRepository(
    private val networkPublicKeyDataSource: NetworkPublicKeyDataSource,
    private val cachedPublicKeyDataSource: CachedPublicKeyDataSource,
    private val mapper: PublicKeyMapper
) {
    val cachedDataSource get() = cachedPublicKeyDataSource
}
