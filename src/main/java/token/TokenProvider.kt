package token

/** The host's token provider that the payment library's component is created with (nothing in the tree implements it). */
interface TokenProvider
