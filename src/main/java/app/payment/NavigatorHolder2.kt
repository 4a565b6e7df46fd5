package app.payment

/**
 * Keeps the navigator reachable through one held reference.
 */
class NavigatorHolder2(val navigator: Navigator)
