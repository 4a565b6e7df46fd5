/*
 * Animated river strip: a SheetActor textured from the weather stage atlas is clipped to a fixed
 * rectangle given in meters and may be mirrored as a reflection. Wind drives its wave amplitude
 * and snow sets its frame rate.
 */
package landscape.effects

import geometry.Rect2
import sheet.SpritePart
import sheet.SheetActor
import sheet.Layer
import curve.ColorStop
import wave.WavePattern
import weather2.WeatherStage
import util.Interpolator
import kotlin.math.pow

class RiverPart : SpritePart("river/waterPart_mc", null) {
    private val wavePattern: WavePattern
    companion object {
         /**
          * Clip area in meters; createChildren multiplies each field by pixelsPerMeter, so at 2
          * px/m the width 760 becomes 1520.
          */
         private val bounds = Rect2(0f, -2f, 760f, 160f)
    }

    init {
        val stops = arrayOf<ColorStop>(ColorStop(0f, 0.002f), ColorStop(8f, 0.008f), ColorStop(15f, 0.001f))
        wavePattern = WavePattern(stops)
        setLayer(Layer.RIVER)
    }

    override fun createChildren() {
        val pixelsPerMeter = pixelsPerMeter
        val r = Rect2(
            (bounds.x * pixelsPerMeter),
            (bounds.y * pixelsPerMeter),
            (bounds.width * pixelsPerMeter),
            (bounds.height * pixelsPerMeter)
        )
        sheetContainer.setClipRect(r)
        setSize(1000f, 2000f)
        val texture = WeatherStage.get().textureRepo.atlas().texture()
        val sheet = SheetActor(texture)
        sheetContainer.addChild(sheet)
        sheet.setScale(1.5f * pixelsPerMeter)
        sheet.duration = 800L
        sheet.speed = 120f
        sheet.velocity = 120f
        sheet.height = 140f * pixelsPerMeter
        sheet.x = 230f * pixelsPerMeter
        sheet.depth = 150f * pixelsPerMeter
        sheet.spread = 100f
        sheet.offset = 420f
        // The reflection copy is shallower (20 m) and slower (speed 20) than the main sheet, which
        // is 150 m deep with speed 120.
        if (hasReflection) {
            val reflection = createReflection(sheet)
            reflection.depth = 20f * pixelsPerMeter
            reflection.offset = 420f
            reflection.speed = 20f
            sheetContainer.addChildAt(reflection)
        }
    }

    override fun updateSheet(msheet: SheetActor) {
        val windSpeed = context2.windSpeed()
        val windSquare: Float = windSpeed * windSpeed
        // Wind is squared before the range 0..400 (20 squared) is mapped onto amplitude 0.4..0.7,
        // so a wind of 10 gives an input of 100, a quarter of that range.
        val speedFactor: Float =
            Interpolator.interpolate(windSquare, 0f.toFloat(), 20f.toDouble().pow(2.0).toFloat(), 0.4f, 0.7f)
        msheet.frameRate = 0.003f
        msheet.amplitude = speedFactor
    }

    protected override fun updateSnow() {
        // Snow sets the frame rate to 0; checkNotNull throws if the container has no last child.
        val frameRate = if (isSnowy()) 0f else 0.0025000002f
        checkNotNull(sheetContainer.last()).let {
            it.frameRate = frameRate
            it.amplitude = 0.5f
        }

    }
}
