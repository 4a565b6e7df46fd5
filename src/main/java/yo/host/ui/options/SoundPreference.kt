package yo.host.ui.options

import android.content.Context
import android.util.AttributeSet
import androidx.preference.SeekBarPreference

/** A sound volume slider, 0 to 100 percent. */
class SoundPreference(context: Context, attrs: AttributeSet?) : SeekBarPreference(context, attrs) {
    /** Stores the slider's volume. */
    fun persistVolume() {
        persistInt(value)
    }
}
