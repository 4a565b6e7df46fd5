package viewmodel

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow

/**
 * The payment sheet's screen model ([app.base.BaseViewModel]) as the SDK's later screens name its
 * parts: the first state is [createInitialState], the state [state], and [collectFlow] follows a
 * flow for as long as the model lives.
 */
abstract class BaseViewModel<S> : app.base.BaseViewModel<S>() {
    abstract fun createInitialState(): S

    override fun initialState(): S = createInitialState()

    val state get() = uiState

    fun <T> collectFlow(flow: Flow<T>, action: suspend (T) -> Unit): Job = flow.collectIn(action)
}
