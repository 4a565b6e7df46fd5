package profile

/** Where the payment library's profile comes from, as its payment tools hand it (nothing in the tree implements it). */
interface ProfileSource
