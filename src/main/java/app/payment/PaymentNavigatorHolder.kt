package app.payment

import navigation.Router

/**
 * Gives payment screens their own navigator reference.
 */
public class PaymentNavigatorHolder(public val navigator: Router)
