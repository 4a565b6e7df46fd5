package user

/** The payment library's user, as its payment tools hand it (nothing in the tree implements it). */
interface UserInfo
