package location

/** The payment library's location info, as its payment tools hand it (nothing in the tree implements it). */
interface LocationInfo
