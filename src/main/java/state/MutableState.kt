package state

import kotlinx.coroutines.flow.MutableStateFlow

/** A state that observers collect and the owner sets (store.ItemStore's load and error states). */
interface MutableState<T> : MutableStateFlow<T>
