package collection

/** Runs a task for each item of a list. */
object ListUtils {
    /** A task run once per item; currentItem() is the item of the run. */
    abstract class ItemTask {
        private var item: Any? = null

        fun currentItem(): Any? = item

        abstract fun run()

        internal fun runFor(value: Any?) {
            item = value
            run()
        }
    }

    @JvmStatic
    fun forEachItem(items: List<*>, task: ItemTask) {
        for (item in items.toList()) task.runFor(item)
    }
}
