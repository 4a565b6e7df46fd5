package app.home

import analytics.Analytics
import app.config.Config
import app.navigation.Router
import app.presentation.BasePresenter

class HomePresenter(
    @JvmField val router: Router,
    @JvmField val analytics: Analytics,
    @JvmField val config: Config
) : BasePresenter<HomeState>() {

    override fun createInitialState(): HomeState = HomeState(isLoading = false, isEnabled = false)

    init {
        // Takes the enabled flag from the config, keeping the loading flag.
        reduceState { HomeState(isLoading = isLoading, isEnabled = config.isFeatureEnabled()) }
    }
}
