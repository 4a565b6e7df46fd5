/*
 * Shows a radar time line: a SeekBarWithLabel above a row of time labels, and a weather cells bar,
 * with loading, error and retry states switched by setState. setValues stores the points and flags
 * a relayout. The next onLayout runs computeLabels, which places anchor labels for the first, now
 * and last points, fills each gap with evenly spaced rounded times, and measures every label into
 * a parallel positions list. Each progress change builds a floating label for the selected point,
 * and rebuildLabels redraws the row without the permanent labels that collide with it. Label taps,
 * raw touches and retry clicks become progress callbacks or retry signals.
 */
package yo.radar.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import debug.DebugFlags
import format.TimeFormat
import i18n.Localizer
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt
import layoututils.LayoutUtils
import logging.Logger
import model.TimePoint
import logging.Log
import textfit.TextMetrics
import textfit.TextMetricsBuilder
import time.Clock
import uikit.Colors
import uikit.Dimens
import uikit.LabelLayouts
import util.Utils
import viewutils.ViewStyle
import viewutils.ViewUtils
import yo.app.R

/**
 * Acts as its own seek-bar listener, set in the constructor, and as the click listener for every
 * permanent label view.
 */
class TimeLineSeekBar : FrameLayout, SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private var progressChangeListener: ProgressListener? = null

    /**
     * One label on the time line: position is a fraction from 0 to 1 along the axis, and timestamp
     * is the local time from Clock.utcToLocal.
     */
    private class TimeLabel(
        private val position: Float,
        private val label: String,
        /**
         * Null for labels added between the value labels.
         */
        val weatherCell: TimePoint?,

        /**
         * Time millis corresponding to the label.
         */
        private val timestamp: Long
    ) {
        val isHighlighted: Boolean = false

        /**
         * Used for intermediate labels; having no weather cell, they are never matched as the now
         * label in computeLabels.
         */
        constructor(
            position: Float,
            label: String,
            timestamp: Long
        ) : this(position, label, null, timestamp)

        fun getPosition(): Float {
            return position
        }

        fun getLabel(): String {
            return label
        }

    }

    /**
     * Horizontal extent, in pixels, of a measured label, plus the layout used to inflate it;
     * filled only by layoutLabel.
     */
    private class LabelPosition() {
        var layoutRes: Int = 0

        var end: Float = 0f

        var start: Float = 0f
    }

    private var selectedIndex = 0
    /**
     * Index in values of the first point flagged isNow, set by computeLabels; updateSelectedLabel
     * shows no floating label at this index.
     */
    private var nowIndex = 0
    /**
     * Floating label for the current progress, or null when progress is on the first, last or now
     * point, which already carry permanent labels.
     */
    private var selectedLabel: TimeLabel? = null
    /**
     * Set by setValues and cleared by onLayout once computeLabels has run, so labels are computed
     * once per value list, after the axis is laid out.
     */
    private var needsRelayout = false

    interface ProgressListener {
        fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean)
        fun onStartTrackingTouch2(seekBar: SeekBar?)
        fun onStopTrackingTouch(seekBar: SeekBar?)
    }


    /**
     * Last state passed to setState; the retry click handlers assert that it matches before
     * dispatching.
     */
    private var state: SeekBarState? = null

    @JvmField
    val retryEvent: EventSignal<()->Unit> = EventSignal()

    @JvmField
    val weatherRetryEvent = EventSignal<()->Unit>()

    /**
     * Passed to Clock.utcToLocal for every label, so it must be set before the layout that follows
     * setValues.
     */
    @JvmField
    var offset = 0f

    private var values: List<TimePoint> = emptyList()
    /**
     * labels and positions are rebuilt together by computeLabels in the same order, so
     * rebuildLabels reads entry i of one with entry i of the other.
     */
    private var labels: List<TimeLabel> = emptyList()
    private var positions: List<LabelPosition> = emptyList()

    /**
     * How intermediate labels are rounded: MODE_60MIN_STEP rounds to the nearest hour,
     * any other value to the next half hour
     */
    private var roundingMode: Int = MODE_60MIN_STEP

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(
        context, attrs, defStyle
    ) {
        val inflater: LayoutInflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_time_line_seekbar, this, true)
        retryButton.setText(Localizer.translate("Retry"))
        retryButton.setOnClickListener(OnClickListener { view: View? ->
            Utils.assertTrue(this.state == SeekBarState.ERROR,"Invalid state")
            // The button stays disabled until the next setState re-enables it, so repeated taps
            // dispatch once per state.
            retryButton.setEnabled(false)
            retryEvent.dispatch()
        })

        ViewStyle.setTint(progressBar, Colors.progressTint)

        // Seek bar events arrive at this view's onStartTrackingTouch, onProgressChanged and
        // onStopTrackingTouch, which forward them to progressChangeListener.
        getSeekBarWithLabel().setExtSeekBarChangeListener(this)

        // Invisible placeholder label that occupies the time line until rebuildLabels first clears
        // it.
        val dummy: TextView = inflater.inflate(LabelLayouts.label, this, false) as TextView
        dummy.setText("00:00")
        dummy.setVisibility(INVISIBLE)
        timeLine.addView(dummy)

        // The cells bar takes the seek bar's horizontal padding, so its content spans the same
        // horizontal range.
        weatherCellsBar.setPadding(
            getSeekBarWithLabel().getPaddingLeft(),
            0,
            getSeekBarWithLabel().getPaddingRight(),
            0
        )

        ViewStyle.setTint(weatherCellsBarProgress, Colors.progressTint)
        weatherCellsBarProgress.setVisibility(GONE)

        weatherRetryButton.setText(Localizer.translate("Retry"))
        weatherRetryButton.setOnClickListener (View.OnClickListener { view: View? ->
            Utils.assertTrue(this.state == SeekBarState.ERROR_LOADING_WEATHER, "Invalid state")
            weatherRetryButton.setEnabled(false)
            weatherRetryEvent.dispatch()
        })

        // Never attached to the hierarchy; layoutLabel and computeLabels use these only to measure
        // label text.
        plainLabelView = inflater.inflate(LabelLayouts.label, this, false) as TextView
        selectedLabelView = inflater.inflate(LabelLayouts.selectedLabel, this, false) as TextView

        setState(SeekBarState.LOADING)
    }

    /**
     * Inserts levels labels evenly between two anchor labels, each placed just before end, so the
     * list stays in axis order; it returns at once if either anchor lacks a weather cell. For
     * start 0.2, end 0.7 and levels 4 the step is 0.1, so labels fall at 0.3, 0.4, 0.5 and 0.6
     * before rounding. indexOf finds end by identity, because TimeLabel does not override equals.
     */
    private fun addIntermediateLabels(
        labels: MutableList<TimeLabel>,
        levels: Int,
        start: TimeLabel,
        end: TimeLabel
    ) {
        val startPosition: Float = start.weatherCell?.position ?: return
        val endPosition: Float = end.weatherCell?.position ?: return
        // two extra add levels to skip start and end values
        val step: Float = (endPosition - startPosition) / (levels + 1).toFloat()
        // A UTC calendar reads the minutes of the raw time, so rounding happens before the local
        // offset is applied.
        val calendar: Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))

        for (add in 1..levels) {
            var position: Float = add * step + startPosition
            var time: Long = getSeekBarWithLabel().positionToTime(position)

            var timestamp: Long
            // Half-hour rounding: 14:10 becomes 14:30 and 14:45 becomes 15:00, while 14:00 and
            // 14:30 are kept. The position is recomputed from the rounded time, so the label sits
            // at its own time.
            if (roundingMode != MODE_60MIN_STEP) {
                val minutes: Int = Clock.getMinute(time)

                if (minutes in 1..29) {
                    // before the half-hour mark: round up to it
                    time += TimeUnit.MINUTES.toMillis((30 - minutes).toLong())
                    position = getSeekBarWithLabel().timeToPosition(time)
                } else if (minutes in 31..59) {
                    // more than the half hour mark: round up to the next hour
                    time += TimeUnit.MINUTES.toMillis((60 - minutes).toLong())
                    position = getSeekBarWithLabel().timeToPosition(time)
                }

                timestamp = Clock.utcToLocal(time, offset)
            } else {
                // Hour rounding clears the minutes and adds an hour only past :30, so 14:40 shows
                // 15:00 and both 14:30 and 14:20 show 14:00; here the label keeps its evenly
                // spaced position.
                calendar.setTimeInMillis(time)
                val minutes: Int = calendar[Calendar.MINUTE]
                calendar[Calendar.MINUTE] = 0
                if (minutes > 30) {
                    // more than the half-hour mark: add an hour
                    calendar.add(Calendar.HOUR, 1)
                }

                timestamp = Clock.utcToLocal(calendar.getTimeInMillis(), offset)
            }

            val label: String = TimeFormat.formatTime(timestamp)
            labels.add(labels.indexOf(end), TimeLabel(position, label, timestamp))
        }
    }

    /**
     * These view getters call findViewById on every access; nothing is cached.
     */
    private val progressBar: ProgressBar
        get() = findViewById<ProgressBar>(R.id.progress_bar)

    private val retryButton: Button
        get() = findViewById<Button>(R.id.retry)

    private val timeLine: ViewGroup
        get() = findViewById<ViewGroup>(R.id.time_line)

    val weatherCellsBar: WeatherCellsBar
        get() = findViewById<WeatherCellsBar>(R.id.icons)

    private val weatherCellsBarProgress: ProgressBar
        get() = findViewById<ProgressBar>(R.id.weather_progress_bar)

    private val weatherRetryButton: Button
        get() = findViewById<Button>(R.id.weather_retry)

    private var plainLabelView: TextView? = null
    private var selectedLabelView: TextView? = null

    /**
     * Measures the label with unspecified specs to get its natural width, then centres it on its
     * axis point: position 0 at the axis start, 1 at the axis end, anything else round(position *
     * axisWidth) from the start. LayoutUtils.directionalSum combines these terms for the layout
     * direction. For axisWidth 800, position 0.25 and a 60 px label, the centre is 200 px along
     * the axis and halfWidth is 30.
     */
    private fun layoutLabel(label: TimeLabel): LabelPosition {
        var view: TextView = checkNotNull(plainLabelView)
        if (label.isHighlighted) {
            view = checkNotNull(selectedLabelView)
        }
        view.setText(label.getLabel())
        view.measure(0, 0)
        val labelWidth: Int = view.getMeasuredWidth()
        val halfWidth: Int = labelWidth / 2

        val axisStart: Int = getSeekBarWithLabel().getAxisStart()
        val axisWidth: Int = getSeekBarWithLabel().getAxisWidth()
        val startX: Int

        if (label.getPosition() == 0.0f) {
            startX = LayoutUtils.directionalSum(
                LayoutUtils.isRtl(this), axisStart, -halfWidth
            )
        } else if (label.getPosition() == 1.0f) {
            startX = LayoutUtils.directionalSum(
                LayoutUtils.isRtl(this), axisStart, axisWidth,
                -halfWidth
            )
        } else {
            val relativePos: Int = Math.round(label.getPosition() * axisWidth)
            startX = LayoutUtils.directionalSum(
                LayoutUtils.isRtl(this),
                axisStart,
                relativePos,
                -halfWidth
            )
        }

        val position: LabelPosition = LabelPosition()
        position.start = startX.toFloat()
        // In RTL the end is derived from the absolute start, so a negative start still yields an
        // end labelWidth away; in LTR the start is used as it is.
        position.end = LayoutUtils.directionalEnd(
            LayoutUtils.isRtl(this),
            if (LayoutUtils.isRtl(this)) abs(position.start) else position.start,
            labelWidth
        )

        if (label.isHighlighted) {
            position.layoutRes = LabelLayouts.selectedLabel
        } else {
            position.layoutRes = LabelLayouts.label
        }

        return position
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // super.onLayout runs first, so the axis start and width read by layoutLabel come from
        // this pass.
        super.onLayout(changed, left, top, right, bottom)
        if (needsRelayout || timeLine.getChildCount() != 0) {
            if (needsRelayout) {
                computeLabels()
                needsRelayout = false
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        Logger.log("Radar::TimeLineSeekBar", "onStartTrackingTouch: progress=%d", seekBar.getProgress())
        if (progressChangeListener != null) {
            progressChangeListener!!.onStartTrackingTouch2(seekBar)
        }
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // The floating label is updated before forwarding, so the listener sees the time line
        // already showing the new selection.
        updateSelectedLabel(progress)

        if (progressChangeListener != null) {
            progressChangeListener!!.onProgressChanged(seekBar, progress, fromUser)
        }
    }

    /**
     * Places the floating label at index / (values.size - 1): with 13 values, index 3 sits at
     * 0.25. Its text comes from the seek bar's getLabelForProgress, not from the point. Every call
     * ends in rebuildLabels, so the whole row is recreated on each progress change.
     */
    private fun updateSelectedLabel(index: Int) {
        if (values.isEmpty()) {
            Log.report(IllegalStateException("myValues are empty, while reflecting the progress"))
        }

        if ((index == 0) || (index == values.size - 1) || (index == nowIndex)) {
            selectedLabel = null
        } else {
            val value: TimePoint = values[index]
            val progressEnd: Float = index.toFloat() / (values.size - 1)
            selectedLabel = TimeLabel(
                progressEnd,
                getSeekBarWithLabel().getLabelForProgress(),
                value,
                Clock.utcToLocal(value.time, offset)
            )
        }

        rebuildLabels()
    }

    /**
     * Returns false when label2 is more than gap pixels clear of label1, and true when they
     * overlap or come closer. In LTR, with label1 spanning 100 to 160 and gap 8, a label2 starting
     * at 170 is clear (false), while one spanning 150 to 210 collides (true).
     */
    private fun fitsBetween(label1: LabelPosition, label2: LabelPosition, gap: Int): Boolean {
        if (LayoutUtils.isRtl(this)) {
            if (label1.start + gap < label2.end) {
                return false
            }
            return (label1.end - gap) <= label2.start
        } else {
            if (label1.end + gap < label2.start) {
                return false
            }

            return (label1.start - gap) <= label2.end
        }
    }

    /**
     * Recreates every label view; removeAllViews also drops the constructor's placeholder. The
     * floating label is added first, then each permanent label unless fitsBetween reports that it
     * collides with the floating one. The row stays empty until computeLabels has filled
     * positions.
     */
    private fun rebuildLabels() {
        timeLine.removeAllViews()

        if (positions.isEmpty()) {
            return
        }

        val inflater: LayoutInflater = LayoutInflater.from(getContext())

        val selectedLabel: TimeLabel? = this.selectedLabel
        var prevPosition: LabelPosition? = null

        if (selectedLabel != null) {
            // The floating label's extent is kept in prevPosition for the collision checks below.
            prevPosition = layoutLabel(selectedLabel)
            val selectedLabelView: TextView = inflater.inflate(
                LabelLayouts.label,
                this, false
            ) as TextView
            selectedLabelView.setText(selectedLabel.getLabel())
            selectedLabelView.setTranslationX(prevPosition.start)
            if (DebugFlags.isDebug) {
                selectedLabelView.setBackgroundColor(0x55ff0000)
            }
            timeLine.addView(selectedLabelView)
        }

        val gap: Int = getContext().getResources().getDimensionPixelSize(Dimens.labelGap)
        val labelsCount: Int = positions.size

        for (add in 0 until labelsCount) {
            val labelPosition: LabelPosition = positions.get(add)

            // labels overlapping the selected label are skipped
            if ((prevPosition != null) && fitsBetween(prevPosition, labelPosition, gap)) {
                continue
            }
            val labelView: TextView = inflater.inflate(labelPosition.layoutRes, this, false) as TextView
            labelView.setText(labels.get(add).getLabel())
            // The tag is the index into labels, which onClick reads back.
            labelView.setTag(add)
            labelView.setOnClickListener(this)
            labelView.setTranslationX(labelPosition.start)
            timeLine.addView(labelView)
        }
    }

    /**
     * Hides everything and re-enables both retry buttons first, then shows only what the new state
     * needs, so no visibility carries over from the previous state. LOADING and ERROR keep the
     * seek bar and labels hidden; the other states show them. The cells bar appears only in LOADED
     * and is cleared in every other state.
     */
    fun setState(state: SeekBarState) {
        Logger.log("Radar::TimeLineSeekBar", "setState: %s", state)
        progressBar.setVisibility(INVISIBLE)
        getSeekBarWithLabel().setVisibility(INVISIBLE)
        timeLine.setVisibility(INVISIBLE)
        weatherCellsBar.setVisibility(INVISIBLE)
        weatherCellsBarProgress.setVisibility(GONE)

        retryButton.setEnabled(true)
        retryButton.setVisibility(GONE)
        weatherRetryButton.setEnabled(true)
        weatherRetryButton.setVisibility(GONE)

        when (state) {
            SeekBarState.LOADING -> {
                progressBar.setVisibility(VISIBLE)
                weatherCellsBar.clear()
            }

            SeekBarState.ERROR -> retryButton.setVisibility(VISIBLE)
            else -> {
                progressBar.setVisibility(GONE)
                getSeekBarWithLabel().setVisibility(VISIBLE)
                timeLine.setVisibility(VISIBLE)

                ViewUtils.setShown(
                    weatherCellsBar,
                    state == SeekBarState.LOADED
                )

                // Sizes the weather retry button to the cells bar's height, with text fitted to a
                // third of it; getHeight returns 0 if the bar has not been laid out yet.
                if (state == SeekBarState.ERROR_LOADING_WEATHER) {
                    val metrics: TextMetrics = TextMetricsBuilder(
                        getContext()
                    ).build(
                        0, weatherCellsBar.getHeight() / 3,
                        weatherRetryButton.getText().toString(), 0
                    )

                    val params: ViewGroup.LayoutParams = weatherRetryButton.getLayoutParams()
                    params.height = weatherCellsBar.getHeight()
                    weatherRetryButton.setLayoutParams(params)
                    weatherRetryButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.textSize)
                    weatherRetryButton.setIncludeFontPadding(false)
                }

                if (state != SeekBarState.LOADED) {
                    weatherCellsBar.clear()
                }

                ViewUtils.setVisible(
                    weatherRetryButton,
                    state == SeekBarState.ERROR_LOADING_WEATHER
                )
                ViewUtils.setVisible(
                    weatherCellsBarProgress,
                    state == SeekBarState.LOADING_WEATHER
                )
            }
        }

        this.state = state
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        Logger.log("Radar::TimeLineSeekBar", "onStopTrackingTouch: progress=%d", seekBar.getProgress())
        if (progressChangeListener != null) {
            progressChangeListener!!.onStopTrackingTouch(seekBar)
        }
    }

    /**
     * Labels are not computed here: the flag and requestLayout defer computeLabels to the next
     * onLayout. By then values must contain a point flagged isNow, since computeLabels indexes
     * values with it.
     */
    fun setValues(values: List<TimePoint>) {
        getSeekBarWithLabel().setValues(values)
        this.values = values
        needsRelayout = true
        requestLayout()
    }


    /**
     * Negative values throw at once. Other values are applied later through post on the seek bar,
     * so they take effect on a later pass of the UI message loop.
     */
    fun setProgress(progress: Int) {
        if (progress < 0) {
            throw RuntimeException("Invalid progress value $progress")
        }
        getSeekBarWithLabel().post(Runnable { applyProgress(progress) })
    }

    fun getProgressChangeListener(): ProgressListener? {
        return progressChangeListener
    }

    private fun applyProgress(progress: Int) {
        getSeekBarWithLabel().setProgress(progress)
    }

    /**
     * Requires a non-empty values list. The first three entries of labels are the first, now and
     * last anchors; they are read into locals before addIntermediateLabels inserts between them.
     */
    private fun computeLabels() {
        val values = this.values
        val gap: Int = getContext().getResources().getDimensionPixelSize(Dimens.labelGap)
        val labels: MutableList<TimeLabel> = ArrayList<TimeLabel>()
        val positions: MutableList<LabelPosition> = ArrayList<LabelPosition>()

        val value0: TimePoint = values.get(0)
        val label0: TimeLabel = TimeLabel(
            0.0f, value0.label, value0, Clock.utcToLocal(value0.time, offset)
        )
        labels.add(label0)

        var nowIndex = -1

        // The first point flagged isNow becomes the now anchor.
        for (i in values.indices) {
            val value: TimePoint = values.get(i)
            if (value.isNow) {
                nowIndex = i
                break
            }
        }

        this.nowIndex = nowIndex

        val start: TimePoint = values.get(nowIndex)
        val last: TimePoint = values.get(values.size - 1)

        val labelStart: TimeLabel = TimeLabel(
            start.position, start.label, start, Clock.utcToLocal(start.time, offset)
        )
        labels.add(labelStart)

        val labelEnd: TimeLabel = TimeLabel(
            1.0f, last.label, last, Clock.utcToLocal(last.time, offset)
        )
        labels.add(labelEnd)

        val timeLabel0: TimeLabel = labels.get(0)
        val timeLabelStart: TimeLabel = labels.get(1)
        val timeLabelEnd: TimeLabel = labels.get(2)
        // this.labels shares the mutable list, so labels inserted below are visible through it.
        this.labels = (labels)

        val prevLabelView: TextView = checkNotNull(plainLabelView)
        // A wide sample time is measured; its width plus gap gives textAverage, the room one label
        // needs.
        prevLabelView.setText("99:99 AM")
        prevLabelView.measure(0, 0)
        val textAverage: Int = prevLabelView.getMeasuredWidth() + gap
        // Counts how many labels fit between the end of the first label and the start of the now
        // label. For a 400 px span and textAverage 90, integer division gives 4.
        val startLabels: Int = Math.round(
            abs(layoutLabel(timeLabelStart).start - layoutLabel(timeLabel0).end)
        ) / textAverage
        if (startLabels > 0) {
            addIntermediateLabels(labels, startLabels, timeLabel0, timeLabelStart)
        }

        val endLabels: Int = abs(
            layoutLabel(timeLabelEnd).start - layoutLabel(timeLabelStart).end
        ).roundToInt() / textAverage
        if (endLabels > 0) {
            addIntermediateLabels(labels, endLabels, timeLabelStart, timeLabelEnd)
        }

        positions.clear()
        // Positions are measured in list order, matching labels entry for entry.
        for (i in labels) {
            positions.add(layoutLabel(i))
        }

        this.positions = positions

        // Index in labels of the anchor whose cell is now, or -1 if none is found.
        var weatherIconIndex: Int = -1

        for (i in labels.indices) {
            val label: TimeLabel = labels.get(i)
            if (label.weatherCell != null && label.weatherCell.isNow) {
                weatherIconIndex = i
                break
            }
        }
        selectedIndex = weatherIconIndex
        rebuildLabels()
    }

    fun resetSeekBar() {
        getSeekBarWithLabel().reset()
    }

    fun setRoundingMode(mode: Int) {
        roundingMode = mode
    }

    fun hasValues(): Boolean {
        return !values.isEmpty()
    }

    fun setMax(max: Int) {
        getSeekBarWithLabel().setMax(max)
    }

    fun getSeekBarWithLabel(): SeekBarWithLabel {
        return findViewById<SeekBarWithLabel>(R.id.seek_bar)
    }

    /**
     * Compares raw screen coordinates with the button's visible screen rectangle; returns false
     * when the button is hidden or fully clipped.
     */
    fun isTouchOnWeatherRetry(event: MotionEvent): Boolean {
        if (!ViewUtils.isVisible(weatherRetryButton)) {
            return false
        }
        val rect: Rect = Rect()
        if (!weatherRetryButton.getGlobalVisibleRect(rect)) {
            return false
        }

        return rect.contains(event.getRawX().toInt(), event.getRawY().toInt())
    }

    enum class SeekBarState {
        LOADING,
        ERROR,
        LOADING_WEATHER,
        ERROR_LOADING_WEATHER,
        LOADED
    }

    /**
     * Treats a label tap like a short drag: it moves the seek bar to the label's centre, then
     * sends onProgressChanged with fromUser true, followed by onStopTrackingTouch. getX includes
     * the translationX set in rebuildLabels, so clickedX is the label's centre.
     */
    override fun onClick(view: View) {
        val timelineIndex: Int
        val clickedX: Int
        if (view is TextView) {
            timelineIndex = view.getTag() as Int
            clickedX = view.getX().toInt() + view.getWidth() / 2
            val progress: Int = getSeekBarWithLabel().progressForX(clickedX)

            Logger.log("Radar::TimeLineSeekBar", "onClick: picked progress %d for timeline position %d", progress, timelineIndex)

            getSeekBarWithLabel().setProgress(progress)
            if (progressChangeListener != null) {
                progressChangeListener!!.onProgressChanged(getSeekBarWithLabel().getSeekBar(), progress, true)
            }
            if (progressChangeListener != null) {
                progressChangeListener!!.onStopTrackingTouch(getSeekBarWithLabel().getSeekBar())
            }
        }
    }

    /**
     * Turns a raw touch into an axis offset and moves the seek bar there. In LTR, with the bar at
     * screen x 100 and paddingLeft 20, the axis starts at 120, so a touch at 370 gives x 250.
     */
    fun seekToTouch(ev: MotionEvent) {
        val seekBarCoords: IntArray = intArrayOf(0, 0)
        getSeekBarWithLabel().getSeekBar().getLocationOnScreen(seekBarCoords)

        val startX: Int = getSeekBarWithLabel().getSeekBar().getPaddingLeft() + seekBarCoords[0]
        val x: Int

        // Touches before or past the axis clamp to its ends, swapped in RTL.
        if (ev.getRawX() <= startX) {
            if (LayoutUtils.isRtl(this)) {
                x = getSeekBarWithLabel().getAxisWidth()
            } else {
                x = 0
            }
        } else if (ev.getRawX() >= startX + getSeekBarWithLabel().getAxisWidth()) {
            if (LayoutUtils.isRtl(this)) {
                x = 0
            } else {
                x = getSeekBarWithLabel().getAxisWidth()
            }
        } else {
            // Inside the axis, RTL measures from the bar's right screen edge. With the bar at 100
            // and width 600 that edge is 700, so a touch at 370 gives -330, which abs turns into
            // 330.
            if (LayoutUtils.isRtl(this)) {
                seekBarCoords[0] += getSeekBarWithLabel().getSeekBar().getWidth()
            } else {
                seekBarCoords[0] = startX
            }
            x = Math.round(ev.getRawX()) - seekBarCoords[0]
        }

        val progress: Int = getSeekBarWithLabel().progressForX(abs(x))

        getSeekBarWithLabel().setProgress(progress)
        if (progressChangeListener != null) {
            progressChangeListener!!.onProgressChanged(getSeekBarWithLabel().getSeekBar(), progress, true)
        }
    }

    fun release() {
        getSeekBarWithLabel().release()
    }

    override fun onDetachedFromWindow() {
        retryEvent.disconnectAll()
        weatherRetryEvent.disconnectAll()

        super.onDetachedFromWindow()
    }

    fun setProgressChangeListener(progressChangeListener: ProgressListener?) {
        this.progressChangeListener = progressChangeListener
    }

    /** The radar screen's names for the bar's states. */
    enum class State { LOADING, ERROR, LOADING_WEATHER, ERROR_LOADING_WEATHER, LOADED }

    /**
     * Maps by constant name, so both enums must keep the same names; valueOf throws
     * IllegalArgumentException for a name missing from SeekBarState.
     */
    fun setState(state: State) = setState(SeekBarState.valueOf(state.name))

    /** The place's offset from GMT in hours: labels show its local time. */
    var timeZone: Float
        get() = offset
        set(value) {
            offset = value
        }

    val onTilesRetry: EventSignal<() -> Unit>
        get() = retryEvent

    val onWeatherRetry: EventSignal<() -> Unit>
        get() = weatherRetryEvent

    /** The progress moves by itself (playback) since it was last set by a touch. */
    private var playing = false

    fun isPlaying(): Boolean = playing

    fun stopPlaying() {
        playing = false
    }

    fun handleTouch(ev: MotionEvent) = seekToTouch(ev)

    /** True when the touch is on the seek bar's thumb. */
    fun isOnThumb(ev: MotionEvent): Boolean {
        val bar = getSeekBarWithLabel().getSeekBar()
        // No thumb drawable means no hit.
        val thumb = bar.thumb ?: return false
        val location = intArrayOf(0, 0)
        bar.getLocationOnScreen(location)
        val rect = Rect(thumb.bounds)
        // Thumb bounds are relative to the bar's drawing area, which AbsSeekBar shifts by
        // paddingLeft - thumbOffset and paddingTop; adding the bar's screen location makes them
        // comparable with raw touch coordinates.
        rect.offset(location[0] + bar.paddingLeft - bar.thumbOffset, location[1] + bar.paddingTop)
        return rect.contains(ev.rawX.toInt(), ev.rawY.toInt())
    }

    interface ProgressChangeListener {
        fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean)
        fun onTrackingStart(seekBar: SeekBar)
        fun onStopTrackingTouch(seekBar: SeekBar)
    }

    /**
     * Sets playing to true for progress changes not made by the user and to false for user
     * changes; checkNotNull throws IllegalStateException if a callback passes a null seek bar.
     */
    fun setProgressChangeListener(listener: ProgressChangeListener) = setProgressChangeListener(object : ProgressListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            playing = !fromUser
            listener.onProgressChanged(checkNotNull(seekBar), progress, fromUser)
        }

        override fun onStartTrackingTouch2(seekBar: SeekBar?) = listener.onTrackingStart(checkNotNull(seekBar))

        override fun onStopTrackingTouch(seekBar: SeekBar?) = listener.onStopTrackingTouch(checkNotNull(seekBar))
    })

    companion object {
        // Rounding mode value that selects whole-hour labels; it is also the default.
        private const val MODE_60MIN_STEP = 1
    }
}
