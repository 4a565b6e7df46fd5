/*
 * Serializes DoubleArray as a sequence of Double elements. It supplies the array-specific hooks
 * that ArraySerializer calls: reading the size, making a builder seeded with an existing array,
 * writing elements and appending decoded ones.
 */
package doublearray.serialization

import builtins.serializer
import encoding.CompositeDecoder
import encoding.CompositeEncoder
import serialization.KSerializer

internal object DoubleArraySerializer : ArraySerializer<DoubleArray, DoubleArrayBuilder>(Double.serializer()), KSerializer<DoubleArray> {

    override fun DoubleArray.sizeOfArray(): Int = size

    override fun DoubleArray.builderOf(): DoubleArrayBuilder = DoubleArrayBuilder(this)

    override fun empty(): DoubleArray =  DoubleArray(0)

    /**
     * Writes only the first size elements, each tagged with its position i.
     */
    override fun writeContent(encoder: CompositeEncoder, content: DoubleArray, size: Int) {
        for (i in 0 until size)
            encoder.encodeDoubleElement(descriptor, i, content[i])
    }

    override fun appendElement(decoder: CompositeDecoder, index: Int, builder: DoubleArrayBuilder, checkIndex: Boolean) {
        // The value always goes at the builder's end, so element order follows the order of decode
        // calls, whatever index holds.
        builder.append(decoder.decodeDoubleElement(descriptor, index))
    }
}
