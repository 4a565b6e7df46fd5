package app.presentation

/** A presenter's state (HomePresenter): it starts at createInitialState; reduceState replaces it. */
abstract class BasePresenter<S> {
    private var current: S? = null

    val state: S
        get() = current ?: createInitialState().also { current = it }

    abstract fun createInitialState(): S

    fun reduceState(reducer: S.() -> S) {
        current = state.reducer()
    }
}
