package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import i18n.Localizer
import radar.tile.RadarSignal

/** Over the map: hands touches to the map unless [touchInterceptor] takes them; a taken touch is reported when it ends. */
class MapTouchInterceptView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var touchInterceptor: ((MotionEvent) -> Boolean)? = null
    val onInterceptedTouch = RadarSignal<MotionEvent>()
    private var intercepting = false

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) intercepting = touchInterceptor?.invoke(ev) == true
        if (!intercepting) return super.dispatchTouchEvent(ev)
        if (ev.actionMasked == MotionEvent.ACTION_UP) onInterceptedTouch.dispatch(ev)
        return true
    }
}

/** Play and pause of the radar's frames: a click plays when it shows "Play" and pauses when it shows "Pause". */
class RadarPlayButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs) {
    enum class ActionState { ACTION_PLAY, ACTION_PAUSE }

    val onPlay = RadarSignal<Unit>()
    val onPause = RadarSignal<Unit>()
    var actionState = ActionState.ACTION_PLAY
        private set

    init {
        setActionState(ActionState.ACTION_PLAY)
        setOnClickListener {
            if (actionState == ActionState.ACTION_PLAY) {
                setActionState(ActionState.ACTION_PAUSE)
                onPlay.dispatch(Unit)
            } else {
                setActionState(ActionState.ACTION_PLAY)
                onPause.dispatch(Unit)
            }
        }
    }

    fun setActionState(state: ActionState) {
        actionState = state
        text = Localizer.translate(if (state == ActionState.ACTION_PLAY) "Play" else "Pause")
    }

    fun enable() {
        isEnabled = true
    }

    fun disable() {
        isEnabled = false
    }
}

/** The time controls under the map: the time line with its seek bar, and a play button beside it in landscape. */
class RadarTimeControlBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val playButton = RadarPlayButton(context)
    val timeLineSeekBar = TimeLineSeekBar(context)

    init {
        orientation = HORIZONTAL
        addView(playButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(timeLineSeekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    fun setPlayVisible(visible: Boolean) {
        playButton.visibility = if (visible) VISIBLE else GONE
    }
}
