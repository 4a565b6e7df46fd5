/*
 * Shows one flock of birds as a landscape part. On attach, and on full or light updates, it picks
 * a flock size from random draws and the current weather. It creates the single Bird sprite when
 * that size is above zero and disposes it when the size drops to zero or the part detaches. The
 * Bird's color transform is refreshed with the part's scale as the distance, so it follows the
 * scene lighting.
 */
package app.season.landscape

import app.landscape2.LandscapePart
import birds.Bird
import scene.UpdateDelta
import weather2.WeatherStage
import kotlin.math.floor
import kotlin.random.Random

/**
 * scale serves both as the parallax distance and as the divisor of the flight speed.
 */
class BirdFlock(private val scale: Float, name: String, linkageName: String? = null) : LandscapePart(name,linkageName) {

    var birdType = "crow"

    /**
     * Offsets are in meters and are read only in addBird, so changing them leaves an existing
     * flock where it is until a new Bird is created.
     */
    private var offsetX = 0.0f
    private var offsetY = 0.0f
    private var bird: Bird? = null
    private var birdCount = 0

    init {
        parallaxDistance = scale
    }

    private fun addBird() {
        // Example: with horizon 400, 10 pixels per meter, offsetX 2 and offsetY 5, shiftY is 20
        // and y is 380 + 50 = 430.
        var horizon = getRequiredPart().getHorizonY().toFloat()
        val w = getRequiredPart().landscapeWidth.toFloat()
        val shiftY = offsetX * getPixelsPerMeter()
        horizon -= shiftY
        val y = horizon + offsetY * getPixelsPerMeter()
        // checkNotNull throws IllegalStateException if the sky atlas has not been loaded yet.
        var holder = checkNotNull(WeatherStage.instance.textureRepo.skyAtlasTask.atlas)
        var textures = holder.getNamesByPrefix("SimpleBird").map { holder.getRequiredTextureRegion(it) }.toTypedArray()
        var bird = Bird(textures)
        bird.setType(birdType)
        bird.spreadX = 20 * getPixelsPerMeter()
        bird.spreadY = bird.spreadX
        bird.setCount(birdCount)
        // Speed falls as scale grows: 10 pixels per meter with scale 100 gives 10 * 200 / 100 =
        // 20.
        bird.speed = getPixelsPerMeter()*200/scale
        bird.x = 0.0f
        bird.y = y
        bird.setRange(w, shiftY)
        bird.reset()
        getContainer().addChild(bird)
        bird.setPlay(isPlaying())
        this.bird = bird
        // The field must be set first, because updateBirdPosition throws when it is null.
        this.updateBirdPosition()
    }

    private fun computeBirdCount(): Int {
        val base = 4f
        // nextFloat is in [0, 1), so the base count is 4 to 7.
        var count = floor(base + Random.nextFloat() * base).toInt()
        // About one draw in fifty overrides the count with 12.
        if (Random.nextFloat() < 0.02) {
            count = 12;
        }
        var world = context.weather
        // Without valid weather, the random count is returned unchanged.
        if (!world.isValid) {
            return count;
        }
        var temperature = world.current.temperature
        // A NaN temperature skips this check, while a known temperature below -6 or above 30 means
        // no birds.
        if (!temperature.isNaN() && (temperature < -6 || temperature > 30)) {
            return 0;
        }
        var windSpeed = world.current.windSpeed
        // Wind above 15 means no birds. Wind above 10 sets the count to exactly 5, which can raise
        // a count of 4.
        if (windSpeed > 10) {
            if (windSpeed > 15) {
                return 0
            }
            count = 5
        }
        if (world.current.precipitation.isRain() && "light" ==
            world.current.precipitation.intensity) {
            // light rain limits the flock size
            count = Math.min(count, 5)
        }
        return count;
    }

    private fun updateBirds() {
        // In static mode the count stays 0, so any existing bird is disposed.
        val isCellStart = context.isStaticMode
        var isVisible = !isCellStart
        this.birdCount = 0
        if (!isCellStart) {
            this.birdCount = this.computeBirdCount()
        }
        if (this.birdCount == 0) {
            isVisible = false
        }
        this.setBirdVisible(isVisible)
        if (!isVisible) return
        // The Bird already exists here, because setBirdVisible(true) created it when needed. This
        // only recolors it and applies the new count.
        val bird = bird ?: return
        this.updateBirdPosition()
        bird.setCount(birdCount)
    }

    private fun updateBirdPosition() {
        // Only recolors the bird for the current light, using scale as the distance. It throws
        // when there is no bird.
        var bird = bird ?: throw IllegalStateException("Required value was null.");
        var context = this.context
        var container = bird.requestColorTransform()
        context.updateColorTransform(container, this.scale)
        bird.updateColorTransform()
    }

    private fun setBirdVisible(value: Boolean) {
        val has = this.bird != null
        // When the wish matches the current state, nothing happens, so repeated calls never
        // recreate or double-dispose the Bird.
        if (has == value) {
            return
        }
        if (!value) {
            this.bird?.let { bird ->
                bird.dispose()
                this.bird = null
            }
            return
        }
        this.addBird()
    }

    override fun onAttach() {
        this.updateBirds()
    }

    override fun onDetach() {
        this.setBirdVisible(false)
    }

    override fun onUpdate(delta: UpdateDelta) {
        // Other kinds of update leave the flock untouched.
        if (!delta.all && !delta.light) {
            return
        }
        this.updateBirds()
    }

    override fun onSetVisible(value: Boolean) {
        // Keeps the bird animation in step with whether the part is playing.
        bird?.setPlay(this.isPlaying())
    }

    fun setOffsetX(value: Float) {
        this.offsetX = value
    }

    fun setOffsetY(value: Float) {
        this.offsetY = value
    }


    companion object
}
