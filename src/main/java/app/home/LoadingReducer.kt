package app.home

// Marks the state as loading, keeping the enabled flag.
internal val LoadingReducer: HomeState.() -> HomeState = { HomeState(isLoading = true, isEnabled = isEnabled) }
