package app.payment

/**
 * Gives coupon screens their own navigator reference.
 */
public class CouponNavigatorHolder(public val navigator: Navigator)
