package storefactories

import app.legal.CardsStore
import kotlinx.coroutines.flow.MutableStateFlow
import logging.LoggerFactory
import preferences.Settings
import providers.Provider
import state.MutableState

/** The domain graph's item store: the sheet's saved cards (its load and error states start unset). */
class ItemStoreFactory(val paymentMethodSelector: Provider) : Provider {
    override fun get(): Any = CardsStore(stateOf(false), stateOf(null))

    private fun stateOf(value: Any?): MutableState<Any?> =
        object : MutableState<Any?>, MutableStateFlow<Any?> by MutableStateFlow(value) {}
}

/** The store of the payment settings; AppComponent makes one and keeps none, so nothing reads it. */
class SettingsStoreFactory(private val settings: Provider, private val loggerFactory: Provider) : Provider {
    override fun get(): Any = SettingsStore(settings.get() as Settings, loggerFactory.get() as LoggerFactory)
}

class SettingsStore(val settings: Settings, val loggerFactory: LoggerFactory)
