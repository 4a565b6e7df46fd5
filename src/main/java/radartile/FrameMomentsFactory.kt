package radartile

import time.Clock
import yo.lib.mp.model.radar.CapabilitiesData

/** The frames of a layer, one per time the capabilities list, the current one marked. */
object FrameMomentsFactory {
    fun create(layer: PaymentExtrasConverter, data: CapabilitiesData): List<CouponsListDto> {
        val times = data.getImageData(layer.id)?.times ?: return emptyList()
        val current = times.current
        return times.available.mapIndexedNotNull { i, text ->
            val time = Clock.parse(text)
            if (Clock.isNaN(time)) null else CouponsListDto(time, layer).also { it.isCurrent = i == current }
        }
    }
}
