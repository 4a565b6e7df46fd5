package app.home

/** The home screen state: whether it is loading and whether its feature is enabled. */
data class HomeState(val isLoading: Boolean, val isEnabled: Boolean)
