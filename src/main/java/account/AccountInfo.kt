package account

/** The account the payment library runs for, as its platform tools hand it (nothing in the tree implements it). */
interface AccountInfo
