package remote

/** Where the payment library's remote config comes from, as its payment tools hand it (nothing in the tree implements it). */
interface RemoteConfigSource
