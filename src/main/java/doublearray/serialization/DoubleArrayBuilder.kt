/*
 * Growable buffer of doubles that starts out holding every element of the given array, reserves
 * room for at least 10, appends values at the end and returns a trimmed copy.
 */
package doublearray.serialization

internal class DoubleArrayBuilder(
    bufferWithData: DoubleArray
) : ArrayBuilder<DoubleArray>() {

    private var buffer: DoubleArray = bufferWithData

    private var size: Int = buffer.size

    init {
        ensureCapacity(10)
    }

    override fun ensureCapacity(requiredCapacity: Int) {
        if (buffer.size < requiredCapacity) {
            // Grows to at least double the old length: a length of 3 needing 10 becomes 10, and a
            // length of 10 needing 11 becomes 20.
            buffer = buffer.copyOf(requiredCapacity.coerceAtLeast(2 * buffer.size))
        }
    }

    override fun size(): Int {
        return size
    }

    /**
     * Appends given [value] element to this growable array.
     */
    fun append(value: Double) {
        ensureCapacity()
        buffer[size++] = value
    }

    override fun toArray(): DoubleArray {
        return buffer.copyOf(size)
    }
}
