/*
 * Holds one router so navigation can be passed as a single dependency.
 */
package app.payment

import navigation.Router

public class CouponNavigatorHolder(public val navigator: Router)
