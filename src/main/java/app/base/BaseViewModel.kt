package app.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * A payment sheet screen's view model: its state in [uiState], starting at [initialState];
 * [reduceState] replaces it, [collectIn] follows a flow for as long as the model lives.
 */
abstract class BaseViewModel<S> : ViewModel() {
    abstract fun initialState(): S

    val uiState: MutableStateFlow<S> by lazy { MutableStateFlow(initialState()) }

    fun reduceState(reducer: S.() -> S) {
        uiState.value = uiState.value.reducer()
    }

    fun <T> Flow<T>.collectIn(action: suspend (T) -> Unit): Job =
        viewModelScope.launch { collect { action(it) } }
}
