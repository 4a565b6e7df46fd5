package rs.core.thread

/**
 * Base of model objects that are built on one thread and then sealed. Until seal() they belong to
 * the thread that created them (assertThread, while thread protection is on); after seal() they
 * are read-only (assertSeal) and may be read from any thread, except inside modifySealed.
 * Children added with addInterThreadChild are sealed and unsealed with their parent.
 */
open class AuthState {
    private val ownerThread: Thread = Thread.currentThread()
    private val children = ArrayList<AuthState>()
    private var isThreadProtected = true

    var isSealed: Boolean = false
        private set

    fun seal() {
        isSealed = true
        children.forEach { it.seal() }
    }

    /** Runs [block] with this object (and its children) unsealed, then seals it again if it was. */
    fun modifySealed(block: () -> Unit) {
        val wasSealed = isSealed
        setSealed(false)
        try {
            block()
        } finally {
            if (wasSealed) seal()
        }
    }

    private fun setSealed(value: Boolean) {
        isSealed = value
        children.forEach { it.setSealed(value) }
    }

    fun assertSeal() {
        check(!isSealed) { "${this::class.simpleName} is sealed" }
    }

    /** An unsealed object is used only on its owner thread. */
    fun assertThread() {
        if (!isThreadProtected || isSealed) return
        check(Thread.currentThread() === ownerThread) {
            "${this::class.simpleName} used on thread ${Thread.currentThread().name}, owner=${ownerThread.name}"
        }
    }

    fun setThreadProtected(value: Boolean) {
        isThreadProtected = value
    }

    fun addInterThreadChild(child: AuthState) {
        children.add(child)
        if (isSealed) child.seal()
    }

    fun removeInterThreadChild(child: AuthState) {
        children.remove(child)
    }
}
