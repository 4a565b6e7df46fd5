package auth

/** The payment library's sign-in state, as its payment tools hand it (nothing in the tree implements it). */
interface AuthInfo
