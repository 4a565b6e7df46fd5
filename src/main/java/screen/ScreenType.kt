package screen

/** The sheet's screens, as the return-link and loading screens name them. */
typealias ScreenType = navigation.ScreenType
