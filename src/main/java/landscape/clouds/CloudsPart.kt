/*
 * Connects the sky model to a CloudField. applyWeather runs when the part turns visible or the
 * model reports a context or full change, and turns the transition's left and right cloud modes
 * into densities, offsets and a fade value. validateContent sizes the field, sets the wind speed,
 * rebuilds the color transform and updates the play state. A tick listener is registered on the
 * engine timer in init and removed in doDispose, and it advances the field on each tick.
 */
package landscape.clouds

import color.ColorAlpha
import color.ColorConverter
import color.ColorTransformUtils
import lazy.LazyFactory
import model.SkyModelDelta
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.pixi.TextureAtlas
import sky.Sky
import sky.SkyPart
import debug.DebugFlags

class CloudsPart(sky: Sky, atlas: TextureAtlas) : SkyPart(sky) {
    private var cloudCount = 5
    private var texturePrefix = "cloud"
    private val cloudField = CloudField(atlas, texturePrefix, cloudCount)
    private var includeFair = true
    private var speedFactor = 1f
    private val scratch = ColorAlpha()
    private val lazyTemplates = LazyFactory.create<HashMap<String, CloudTemplate>> { this.createTemplates() }
    private val tickListener = CloudsTickListener(sky, this)
    private var stateController: CloudsStateController? = null

    init {
        // This gives a depth scale of 4000, so a cloud at pseudoZ 4000 draws at natural size.
        cloudField.setDepthScale(1f, 4000f)
        cloudField.setPseudoZRange(CloudsDefaults.pseudoZRange())
        addChild(cloudField)
        sky.context.engine.thread.timer.onTick.add(tickListener)
        stateController = CloudsStateController(this)
    }

    private fun getTemplates(): HashMap<String, CloudTemplate> {
        return lazyTemplates.value
    }


    private fun getTemplate(value: String): CloudTemplate {
        val result = getTemplates().get(value)

        if (result == null) {
            throw RuntimeException("clouds template not found, cloudsMode=\"" + value + "\"")
        }

        return result
    }

    /**
     * Null, "clear", "overcast", or "fair" while includeFair is off all leave density and offset
     * at 0. Any other mode must name a template, or getTemplate throws.
     */
    private fun applyWeather() {
        val contextModel = context.weatherModel

        val model = contextModel.transition
        val weather = model.clouds
        var a = 0f
        var top = 0f
        var b = 0f
        var bottom = 0f
        val s0 = weather.left.mode()
        val s1 = weather.right.mode()
        if (s0 != null && s0 != "clear") {
            if (s0 != "overcast") {
                if (s0 != "fair" || includeFair) {
                    val t = getTemplate(s0)
                    a = t.density
                    top = t.offset
                }
            }
        }
        cloudField.topOffset = top
        cloudField.leftDensity = a
        if (s1 != null && s1 != "clear") {
            if (s1 != "overcast") {
                if (s1 != "fair" || includeFair) {
                    val t = getTemplate(s1)
                    b = t.density
                    bottom = t.offset
                }
            }
        }
        cloudField.bottomOffset = bottom
        cloudField.rightDensity = b
        var nextAlpha = 0f
        // The fade follows transition progress only when the two modes differ; when the modes are
        // equal, cloudAlpha is 0.
        if (s0 != s1) {
            val transitionAlpha = model.progress()
            nextAlpha = transitionAlpha
        }
        cloudField.cloudAlpha = nextAlpha
        cloudField.validate()
        // Field alpha runs from 0.2 at light level 0 to 1 at light level 1.
        cloudField.alpha = getModel().lightLevel() * 0.8f + 0.2f
    }

    /**
     * Built once, on first access through lazyTemplates.
     */
    private fun createTemplates(): HashMap<String, CloudTemplate> {
        val map = HashMap<String, CloudTemplate>()
        map.put("fair", CloudTemplate(10f, 0.075f))
        map.put("partlyCloudy", CloudTemplate(10f, 0.75f))
        map.put("mostlyCloudy", CloudTemplate(52f, 1.5f))
        return map
    }


    /**
     * Samples the sky gradient at half the part's height, and a transparent sample becomes color
     * 0. The result is written with the light color into the field's shared array before the
     * field's color transform is invalidated.
     */
    private fun updateColorTransform() {
        val light = context.light
        val lightColor = light.color()
        var position = (this.height / 2).toFloat()
        val y = getModel().colorGradient().colorAt(position, scratch)
        var alpha = y.alpha
        var color: Int
        if (alpha != 0f) {
            color = ColorConverter.withAlpha(y.color, alpha)
        } else {
            color = 0
        }
        ColorTransformUtils.fill(cloudField.getColorTransform2(), lightColor, color)
        cloudField.invalidateColorTransform()
    }

    private fun updatePlayState() {
        val q = isActive()
        cloudField.setPlay(q)
        stateController?.setPlaying(q)
    }

    override fun validateContent() {
        cloudField.x = x
        cloudField.y = 0f
        cloudField.setSize(width, height)
        // For context speed 3, speedFactor 1 and DebugFlags.scale 1, this is 6.
        val f = context.speed * 2 * speedFactor / DebugFlags.scale
        cloudField.windSpeed = f
        updateColorTransform()
        updatePlayState()
    }

    override fun isOnStageVisible(): Boolean {
        return super.isOnStageVisible()
    }

    override fun setOnStageVisible(value: Boolean) {
        // Weather is reapplied only on a change from hidden to visible.
        if (isOnStageVisible() != value) {
            super.setOnStageVisible(value)
            if (value) {
                applyWeather()
            }
        }
    }

    override fun onModelChanged(e: Event) {
        val delta = e.data as SkyModelDelta
        val contextDelta = delta.contextDelta
        // Any context delta refreshes the weather. A redraw is requested only for full or
        // structural changes, or for visual ones while the field is visible.
        if (contextDelta != null || delta.all) {
            applyWeather()
        }
        if (delta.all) {
            invalidate()
        } else {
            if (contextDelta != null) {
                if (contextDelta.full || contextDelta.structural) {
                    invalidate()
                } else if (contextDelta.visual && cloudField.isVisible()) {
                    invalidate()
                }
            }
        }
    }

    fun getStateController(): CloudsStateController? {
        return stateController
    }

    fun getCloudField(): CloudField {
        return cloudField
    }

    fun setIncludeFair(value: Boolean) {
        includeFair = value
    }

    override fun doDispose() {
        sky.context.engine.thread.timer.onTick.remove(tickListener)
        stateController?.dispose()
        stateController = null
        super.doDispose()
    }

    override fun onActiveChanged(value: Boolean) {
        updatePlayState()
    }


    class CloudsTickListener(private val sky: Sky, private val part: CloudsPart) : EventListener<Any?> {
        fun tickClouds(t: Long) {
            // Uses the timer's deltaMs rather than the event value.
            val millis = sky.context.engine.thread.timer.deltaMs
            part.getCloudField().tick(millis)
        }

        override fun onEvent(event: Any?) {
            tickClouds((event as Number).toLong())
        }
    }

}
