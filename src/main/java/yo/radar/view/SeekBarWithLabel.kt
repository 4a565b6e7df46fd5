package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.SeekBar
import model.TimePoint
import time.TimeFormat

/**
 * The radar's seek bar over its time marks: progress steps are the marks, and positions along the
 * axis (0 to 1) map to times between the marks.
 */
class SeekBarWithLabel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val seekBar = SeekBar(context)
    private var values: List<TimePoint> = emptyList()

    init {
        addView(seekBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    val progress: Int
        get() = seekBar.progress

    fun setProgress(value: Int) {
        seekBar.progress = value
    }

    fun getSeekBar(): SeekBar = seekBar

    fun setExtSeekBarChangeListener(listener: SeekBar.OnSeekBarChangeListener?) = seekBar.setOnSeekBarChangeListener(listener)

    fun setValues(values: List<TimePoint>) {
        this.values = values
        seekBar.max = maxOf(values.size - 1, 0)
    }

    fun setMax(max: Int) {
        seekBar.max = max
    }

    fun reset() {
        setProgress(0)
    }

    fun release() = seekBar.setOnSeekBarChangeListener(null)

    fun getAxisStart(): Int = paddingLeft + seekBar.paddingLeft

    fun getAxisWidth(): Int = maxOf(width - paddingLeft - paddingRight - seekBar.paddingLeft - seekBar.paddingRight, 0)

    /** The step nearest to [x] pixels along the axis. */
    fun progressForX(x: Int): Int {
        val w = getAxisWidth()
        if (w == 0 || seekBar.max == 0) return 0
        return Math.round(x.toFloat() / w * seekBar.max).coerceIn(0, seekBar.max)
    }

    /** The time at a position between the marks, linear between neighbours. */
    fun positionToTime(position: Float): Long {
        val i = values.indexOfLast { it.position <= position }.coerceAtLeast(0)
        val a = values[i]
        val b = values.getOrNull(i + 1) ?: return a.time
        return a.time + ((position - a.position) / (b.position - a.position) * (b.time - a.time)).toLong()
    }

    fun timeToPosition(time: Long): Float {
        val i = values.indexOfLast { it.time <= time }.coerceAtLeast(0)
        val a = values[i]
        val b = values.getOrNull(i + 1) ?: return a.position
        return a.position + (time - a.time).toFloat() / (b.time - a.time) * (b.position - a.position)
    }

    /** The label of the selected mark's time. */
    fun getLabelForProgress(): String = values.getOrNull(progress)?.let { TimeFormat.formatTime(it.time) } ?: ""
}
