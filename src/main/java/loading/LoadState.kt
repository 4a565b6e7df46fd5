package loading

/**
 * A load's state: not started, in progress, succeeded (with its data) or failed (with its error).
 * PROGRESS, SUCCESS and ERROR are the states without data.
 */
class LoadState private constructor(private val kind: Int, val data: Any?) {
    val isInitialized: Boolean
        get() = kind == 0
    val isLoading: Boolean
        get() = kind == 1
    val isSuccess: Boolean
        get() = kind == 2
    val isError: Boolean
        get() = kind == 3

    override fun equals(other: Any?): Boolean = other is LoadState && other.kind == kind && other.data == data

    override fun hashCode(): Int = kind * 31 + (data?.hashCode() ?: 0)

    override fun toString(): String = listOf("INITIALIZED", "PROGRESS", "SUCCESS", "ERROR")[kind]

    companion object {
        val INITIALIZED = LoadState(0, null)
        val PROGRESS = LoadState(1, null)
        val SUCCESS = LoadState(2, null)
        val ERROR = LoadState(3, null)

        fun initialized(): LoadState = INITIALIZED

        fun loading(): LoadState = PROGRESS

        fun success(data: Any?): LoadState = LoadState(2, data)

        fun error(data: Any?): LoadState = LoadState(3, data)
    }
}

/** Where a load stands: idle, loading, finished or failed. */
enum class LoadStatus {
    IDLE,
    LOADING,
    SUCCESS,
    ERROR;

    fun isSuccess(): Boolean = this == SUCCESS

    fun isError(): Boolean = this == ERROR
}

/** A value that tells its listeners when it changes. */
class StateValue<T>(private var value: T) {
    private val listeners = ArrayList<(T) -> Unit>()

    fun getValue(): T = value

    fun setValue(newValue: T) {
        if (newValue == value) return
        value = newValue
        for (listener in listeners.toList()) listener(newValue)
    }

    fun add(listener: (T) -> Unit) {
        listeners.add(listener)
    }

    fun removeAll() = listeners.clear()
}
