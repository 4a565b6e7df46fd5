package preferences

/** The payment library's settings, as its payment tools hand them (nothing in the tree implements it). */
interface Settings
