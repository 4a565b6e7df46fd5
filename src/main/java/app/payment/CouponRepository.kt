/*
 * Holds the coupon cache, a response handler and a mapper, and exposes only the cache and the
 * mapper.
 */
package app.payment

class CouponRepository(private val cachedDataSource: CouponCachedDataSource, private val remoteDataSource: ResponseHandler, private val mapper: CouponsBonusesMapper) {
    val dataSource get() = cachedDataSource
    val discountMapper get() = mapper
}
