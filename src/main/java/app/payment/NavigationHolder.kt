package app.payment

/**
 * Wraps a single navigator so it can be passed around as one holder.
 */
class NavigationHolder(
    val navigator: Navigator,
)
