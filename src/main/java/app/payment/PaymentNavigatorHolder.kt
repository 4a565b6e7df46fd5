package app.payment

/**
 * Gives payment screens their own navigator reference.
 */
public class PaymentNavigatorHolder(public val navigator: Navigator)
