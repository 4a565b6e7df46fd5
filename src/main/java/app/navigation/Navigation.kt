package app.navigation

/** The sheet's router, screen types and screen states, as the invoice screen names them. */
typealias Router = navigation.Router
typealias ScreenType = navigation.ScreenType
typealias ScreenState = navigation.ScreenState
