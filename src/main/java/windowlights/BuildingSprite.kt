package windowlights

import kotlin.random.Random

/**
 * The window lights of a building: a batch of window quads, those of one id switching as one. While
 * the flag is up (the lamps' hours) about half of the ids are lit; the lit windows take the
 * building's light colour and transform.
 */
class BuildingSprite(capacity: Int) {
    val batch = WindowBatch(capacity)
    var layer = 0
    var isPlaying = false
        private set
    var color = 0
        private set
    val colorTransform = FloatArray(20)
    private var name = ""

    fun setName(value: String) {
        name = value
    }

    fun getName(): String = name

    fun setFlag(value: Boolean) {
        batch.light(value)
    }

    fun setColor(value: Int) {
        color = value
    }

    fun setPlay(value: Boolean) {
        isPlaying = value
    }

    fun applyColorTransform(transform: FloatArray) {
        transform.copyInto(colorTransform, endIndex = minOf(transform.size, colorTransform.size))
    }

    fun dispose() {
        batch.clear()
    }
}

/** Window quads (x, y, width, height) by id; [count] is the number of ids added. */
class WindowBatch(capacity: Int) {
    var count = 0
    val quads = ArrayList<FloatArray>(capacity)
    private val ids = ArrayList<Int>(capacity)
    private var committed = false
    private val litIds = HashSet<Int>()
    private var name = ""

    fun setName(value: String) {
        name = value
    }

    fun addQuad(id: Int, x: Float, y: Float, width: Float, height: Float) {
        check(!committed) { "WindowBatch $name is committed" }
        ids.add(id)
        quads.add(floatArrayOf(x, y, width, height))
    }

    /** Ends the adding of quads. */
    fun commit() {
        committed = true
    }

    fun isLit(id: Int): Boolean = id in litIds

    val litCount: Int get() = litIds.size

    fun light(on: Boolean) {
        litIds.clear()
        if (on) ids.toSet().forEach { if (Random.nextBoolean()) litIds.add(it) }
    }

    fun clear() {
        quads.clear()
        ids.clear()
        litIds.clear()
    }
}
