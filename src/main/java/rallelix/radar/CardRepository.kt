package rallelix.radar

/** The web client's authentication stub is an [rallelix.AuthenticationProvider]. */
typealias CardRepository = rallelix.AuthenticationProvider
