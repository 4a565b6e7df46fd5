package photosource

/** The account store's photo source, as the payment tools hand it (nothing in the tree implements it). */
interface PhotoSource
