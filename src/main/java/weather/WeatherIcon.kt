/*
 * Shows a weather icon chosen by frame index from a table of texture regions, with a second
 * overlay sprite for some frames. setWeather and the code setter both go through selectFrame. It
 * hides the control for the hidden index or -1, reuses or creates the main sprite, and shows or
 * hides the secondary sprite. The opacity and scaleFactor setters reapply alpha and scale to both
 * sprites, and the control's size follows the scaled main sprite.
 */
package weather

import weather.WeatherIconFrames as WaveTask
import app.hud.Control
import app.world.WeatherRecord
import logging.Log
import rs.lib.mp.pixi.SubTextureImage
import rs.lib.mp.pixi.TextureRegion
import weather2.WeatherStage

open class WeatherIcon constructor(
    private val subTextures: Array<TextureRegion>,
) : Control() {
    private var mainSprite: SubTextureImage? = null
    private var secondarySprite: SubTextureImage? = null

    var scaleFactor: Float = 1f
        set(value) {
            if (field == value) return
            field = value
            applyScale()
        }

    var index = -1
        private set

    var code: String
        get() = WaveTask.codeFor(index)
        set(value) {
            // The new index comes from the current index and the code through indexOfCode.
            selectFrame(WaveTask.indexOfCode(index, value))
        }

    /**
     * Re-selecting the current frame while hidden only makes the control visible again, because
     * isVisible is set before the second early return; nothing is rebuilt.
     */
    private fun selectFrame(frame: Int) {
        if (index == frame && isVisible) return
        val visible = frame != WaveTask.hiddenIndex() && frame != -1
        isVisible = visible
        if (!visible || index == frame) return
        index = frame

        val icon = subTextures[frame]
        // The main sprite is created once, with mode 2, and added as a child; later frames only
        // swap its sub-texture.
        mainSprite = mainSprite?.apply { setSubTexture(icon) } ?: run {
            SubTextureImage(icon).also {
                it.setMode(2)
                addChild(it)
            }
        }
        // Alpha is reset to 1 while opacity is unset; otherwise the current opacity is reapplied.
        if (opacity.isNaN()) mainSprite?.alpha = 1f else applyOpacity()

        if (WaveTask.needsSecondary(frame) && frame != WaveTask.sharedIndex()) {
            // The secondary sprite always shows the texture at secondaryIndex; it is created
            // lazily and only hidden, never removed.
            secondarySprite = (secondarySprite ?: run {
                val shadowIcon = subTextures[WaveTask.secondaryIndex()]
                SubTextureImage(shadowIcon).also {
                    it.setMode(2)
                    addChild(it)
                }
            }).also { it.setSubTexture(subTextures[WaveTask.secondaryIndex()]) }.also { it.isVisible = true }
            applyOpacity()
        } else {
            secondarySprite?.isVisible = false
        }
        // Runs after the sprites change, so the control's size matches the new frame.
        applyScale()
    }

    /**
     * NaN means no opacity is set.
     */
    var opacity: Float = Float.NaN
        set(value) {
            if (field == value) return
            field = value
            applyOpacity()
        }

    var timestamp: Long = 0
        set(value) {
            field = value
            // A zero timestamp is logged as an error but is still stored.
            if (value == 0L) {
                Log.error(IllegalStateException("value is 0"))
            }
        }

    private fun applyOpacity() {
        val alpha = WaveTask.toAlpha(opacity)
        mainSprite?.alpha = alpha
        secondarySprite?.alpha = alpha
    }

    private fun applyScale() {
        // Does nothing until a main sprite exists.
        val sprite = this.mainSprite ?: return
        sprite.scale = scaleFactor
        secondarySprite?.scale = scaleFactor
        setSize(sprite.width, sprite.height)
    }

    open fun setWeather(weather: WeatherRecord, isNight: Boolean) {
        // Returns without change when the icon is not on a stage; a stage that is not a
        // WeatherStage makes the cast throw.
        val aux = ((stage ?: return) as WeatherStage).auxiliary
        selectFrame(aux.frameIndexFor(weather, isNight))
        // Set after the frame, so the opacity setter applies alpha to the new sprites.
        opacity = if (weather.sky.hasOpacity()) weather.sky.opacity else Float.NaN
    }

    companion object {
        // The icon tables (assets weather/icons.json), by icon id: the frame index.
        /** Which icon wins where two overlap: the higher. */
        fun getPriority(iconId: Int): Int = WaveTask.priority(iconId)

        /** The kind of weather the icon shows ("clouds", "rain", "snow"). */
        fun getGroup(iconId: Int): String = WaveTask.group(iconId)

        /**
         * True for any precipitation level other than NONE.
         */
        fun hasPrecipitation(iconId: Int): Boolean = getPrecipitationLevel(iconId) != app.weather.PrecipitationLevel.NONE

        fun getPrecipitationLevel(iconId: Int): app.weather.PrecipitationLevel = WaveTask.precipitation(iconId)
    }
}
