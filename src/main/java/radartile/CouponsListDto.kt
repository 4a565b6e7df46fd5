package radartile

import time.Clock

/** One moment of the radar's timeline: a frame [time] (GMT ms) of a [layer]; [isCurrent] marks the latest observed frame. */
class CouponsListDto(@get:JvmName("timeMs") val time: Long, val layer: PaymentExtrasConverter) {
    var isCurrent = false

    /** The frame time as the tile server takes it. */
    val period: String
        get() = Clock.format(time)

    fun getTime(): Long = time

    override fun equals(other: Any?): Boolean =
        other is CouponsListDto && other.time == time && other.layer == layer

    override fun hashCode(): Int = time.hashCode() * 31 + layer.hashCode()

    override fun toString(): String = "$period ${layer.id}"
}
