package storm

import id.LandscapeContext
import random.RandomSource
import rs.core.event.EventSignal

/**
 * The lightning of a thunderstorm over a landscape: while the weather is stormy and the landscape
 * plays, a bolt flashes every few seconds ([onBoltFlashStart]) and is gone a moment later
 * ([onBoltFinish]); [onTextureTick] ticks while it shows. When a storm begins, [onTextureMissing]
 * asks the sky to load the bolts' pictures.
 */
class Lightning(private val context: LandscapeContext) {
    val onTextureMissing = EventSignal()
    val onBoltFlashStart = EventSignal()
    val onBoltFinish = EventSignal()
    val onTextureTick = EventSignal()

    private var stormy = false
    private var untilNext = 0L
    private var bolt: Bolt? = null
    private var boltLeft = 0L
    private var count = 0
    private val tickListener: (Any?) -> Unit = { tick(context.engine.clock.deltaMs) }

    init {
        context.engine.clock.onTick.add(tickListener)
    }

    private fun tick(dt: Long) {
        val current = bolt
        if (current != null) {
            boltLeft -= dt
            onTextureTick.dispatch(LighteningEvent("tick", current))
            if (boltLeft <= 0) {
                bolt = null
                onBoltFinish.dispatch(LighteningEvent("finish", current))
            }
            return
        }
        val isStormy = context.weather.conditions.isStormy.getValue()
        if (isStormy != stormy) {
            stormy = isStormy
            untilNext = nextPause()
        }
        if (!stormy || !context.isPlay()) return
        untilNext -= dt
        if (untilNext > 0) return
        untilNext = nextPause()
        val next = Bolt("bolt" + ++count, -1, RandomSource.nextInt(3), RandomSource.nextFloat() * 0.3f)
        if (count == 1) onTextureMissing.dispatch(LighteningEvent("textureMissing", next))
        bolt = next
        boltLeft = FLASH_MS
        onBoltFlashStart.dispatch(LighteningEvent("flashStart", next))
    }

    private fun nextPause(): Long = 2000L + (RandomSource.nextFloat() * 6000L).toLong()

    fun dispose() {
        context.engine.clock.onTick.remove(tickListener)
    }

    companion object {
        private const val FLASH_MS = 400L
    }
}
