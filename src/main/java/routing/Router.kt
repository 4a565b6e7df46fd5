package routing

/** The sheet's router, as the manual update screen and the dependencies provider name it. */
typealias Router = navigation.Router
