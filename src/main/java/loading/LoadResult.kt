package loading

/** How a load ended when it did not succeed. */
class LoadResult private constructor(val isSuccess: Boolean) {
    companion object {
        fun failure(): LoadResult = LoadResult(false)
    }
}
