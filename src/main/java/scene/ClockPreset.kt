package scene

/**
 * A setting of a landscape's clock motion (an oscillation of the time's pace): its shape, amplitude,
 * damping, period, scale, phase and offset, held for a duration.
 */
class ClockPreset(val params: Params, val durationMs: Int) {
    class Params {
        var shape = 0
        var amplitude = 0f
        var damping = 0f
        var periodMs = 0
        var scale = 1f
        var phase = 0f
        var offset = 0f
    }

    class Builder {
        val params = Params()
        private var durationMs = 0

        fun setDuration(ms: Int) {
            durationMs = ms
        }

        fun build(): ClockPreset = ClockPreset(params, durationMs)
    }
}
