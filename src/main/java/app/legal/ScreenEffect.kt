package app.legal

/** A one-off effect of a screen: completed with a value. */
sealed interface ScreenEffect<out T> {
    data class Completed<T>(val value: T) : ScreenEffect<T>
}
