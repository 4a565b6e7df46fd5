/*
 * Drives a steam locomotive's visuals on top of Locomotive. The constructor places an animated
 * armature, an engineer and a headlight in the locomotive container. doStageAdded then creates a
 * chimney smoke emitter and a low steam emitter and subscribes to the train's stateChanged signal.
 * When that signal reports true, steam emission starts at full throttle; once the train is no
 * longer steaming, tick lowers the throttle until emission ends. Each tick also drives armature
 * speed and wheel rotation from train speed, doUpdate feeds wind into the emitters, and
 * doColorTransform tints the parts with one shared landscape color transform.
 */
package train

import particles.SmokeEmitter
import geometry.Rect2
import app.landscape2.LandscapeView
import app.slot.Armature
import id.LandscapeContext
import color.ColorTransformUtils
import people.Engineer
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import tween.TweenUtil
import util.Bounds
import util.DirectionUtils
import scene.UpdateDelta

class SteamLocomotive(train: Train, landscapeView: LandscapeView, locoContainer: DisplayObjectContainer, engineArmature: Armature, engineer: Engineer, headlight: DisplayObject) : Locomotive(train, landscapeView, locoContainer) {

    private lateinit var smoke: SmokeEmitter
    private lateinit var steam: SmokeEmitter
    private val container: DisplayObjectContainer = locoContainer
    private val armature: Armature = engineArmature
    private val headlight: DisplayObject = headlight

    private val hornSoundPath: String = "train/train_horn_01"
    private val hornVolume: Float = 1f

    override fun getHornSoundPath(): String = hornSoundPath
    override fun getHornVolume(): Float = hornVolume


    /***
     * Sound
     */
    private val steamSoundPath: String = "train/steam_engine_loop.ogg"
    private val steamVolume: Float = 0.09f

    override fun getSteamSoundPath(): String = steamSoundPath
    override fun getSteamVolume(): Float = steamVolume



    fun getSmoke(): SmokeEmitter {
        return smoke
    }

    /**
     * Resolved during construction, before the init block below runs; a missing named child makes
     * the non-null cast throw.
     */
    private val locomotiveBody = locoContainer.getChildByNameOrNull("locomotive_body") as DisplayObjectContainer
    private val colorPart = locoContainer.getChildByNameOrNull("lokomotiv_color") as DisplayObjectContainer
    private val tenderBlack = locoContainer.getChildByNameOrNull("tender_black") as DisplayObjectContainer
    private val tenderColor = locoContainer.getChildByNameOrNull("tender_color") as DisplayObjectContainer
    private val top = locoContainer.getChildByNameOrNull("top") as DisplayObjectContainer
    private val wheel = locoContainer.getChildByNameOrNull("wheel3") as DisplayObjectContainer
    /**
     * Shared transform filled by doColorTransform and copied onto the steam emitter and every body
     * part.
     */
    private val colorTransform = ColorTransformUtils.createColorTransform()
    /**
     * Steam intensity factor, 1 at full; tick lowers it by 0.001 per millisecond while steam fades
     * out, and it is reset to 1 when emission stops.
     */
    private var throttle: Float = 1f

    /**
     * Rotated together with the wheels in tick; assigned in init from the wheel3 child.
     */
    private lateinit var rotatedPart: DisplayObjectContainer

    init {
        TweenUtil.play(armature.animation, "default")
        armature.animation.speed = 1f
        val armDo = armature.displayObject
        val s = landscapeView.pixelsPerMeter
        // Offsets are scaled by pixelsPerMeter, so the layout keeps its proportions at any
        // landscape scale.
        armDo.x = -25.8f * s
        armDo.y = -157.35f * s
        // Index size - 1 puts the armature just below the topmost existing child.
        locoContainer.addChildAt(armDo, locoContainer.children.size - 1)

        pivotOffset = 18.725f * s
        setLength(471f * s)

        setupParts(locoContainer)
        rotatedPart = wheel.getChildByNameOrNull("rotatedPart") as DisplayObjectContainer
        engineer.autodispose = true
        // Index 0 puts the engineer behind every other part of the locomotive.
        locoContainer.addChildAt(engineer, 0)
        engineer.x = 272 * s
        engineer.y = -65 * s

        headlight.x = 30 * s
        headlight.y = -74 * s
        headlight.name = "head_light"
        headlight.hitRect = Rect2(0f, 0f, 0f, 0f)
        locoContainer.addChild(headlight)
    }

    private fun initSmokePuffs() {
        // Smoke goes into a container on the train's grandparent, reused by name if already
        // present, while the emitter object itself is also added to this locomotive's container.
        val wrapper = getTrain().requireParent().requireParent()
        val smokeContainer = wrapper.getChildByNameOrNull("smokePuffContainer") as DisplayObjectContainer?
            ?: run {
                DisplayObjectContainer().apply { name = "smokePuffContainer" }
            }
        wrapper.addChild(smokeContainer)
        val tree = checkNotNull(landscapeView.assets.sceneAssets.textureBank.tree)
        smoke = SmokeEmitter(tree.getTexturesForKey("Puff2"), smokeContainer)
        smoke.x = 47 * landscapeVectorScale
        smoke.y = -120 * landscapeVectorScale
        smoke.setScaleX(1f * landscapeVectorScale)
        smoke.setScaleY(1f * landscapeVectorScale)
        container.addChildAt(smoke, 0)
        smoke.windSpeed = windSpeed
        smoke.windDirection = windDirection
        smoke.start()
        // Follows the current play state, so a paused scene does not animate the new emitter.
        smoke.play = isPlayState
    }

    private fun initSteamPuffs() {
        // Unlike smoke, the steam container sits on the train's direct parent.
        val wrapper = checkNotNull(getTrain().parent)
         steam =
            run {
                val steamContainer =
                    wrapper.getChildByNameOrNull("steamPuffContainer") as DisplayObjectContainer?
                        ?: run {
                            DisplayObjectContainer().apply { name = "steamPuffContainer" }
                        }
                wrapper.addChild(steamContainer)
                val tree =
                    landscapeView.landscapeAssets.bundle.sceneAssets.textureBank.tree
                        ?: throw IllegalStateException(
                            "Required value was null."
                        )
                SmokeEmitter(tree.getTexturesForKey("Puff2"), steamContainer)
            }
        steam.x = 61f * landscapeVectorScale
        steam.y = -23f * landscapeVectorScale
        steam.setScaleX(1f * landscapeVectorScale)
        steam.setScaleY(1f * landscapeVectorScale)

        // driftX is the direction sign times -200, so steam drifts against the sign of travel.
        val forwardSign = DirectionUtils.getSign(getTrain().direction)
        steam.driftX = forwardSign * -200f
        steam.driftY = 0f
        // Applies rate, interval, size, angle and opacity for the current throttle before the
        // emitter is attached.
        updateSteamParams()

        container.addChildAt(steam, 0)
        steam.windSpeed = windSpeed
        steam.windDirection = windDirection
        // Emission stays off unless the train is already steaming when the locomotive joins the
        // stage.
        steam.emitting = false
        steam.play = isPlayState
        if (getTrain().isSteaming()) {
            steam.start()
            steam.emitting = true
            steam.rate = 1.0f
        }
    }

    private val windDirection: Float
        private get() {
            val v = context.getWindDirection()
            // A NaN direction is replaced by 0 before it reaches the emitters.
            return if (v.isNaN()) 0f else v
        }

    private val windSpeed: Float
        private get() = context.getWind().speed.getValue()


    /**
     * Receives the train's steaming flag: true turns steam on at full throttle and plays the steam
     * sound; false only sets throttle to 1, leaving the fade-out to tick, which sees the train is
     * no longer steaming.
     */
    private val stateListener = EventListener<Any?> { event ->
        val v = event as Boolean
        if (v) {
            steam.emitting = v
            setThrottle(1f)
            train.playSound("train/train_steam", 1f)
        } else {
            setThrottle(1f)
        }
    }

    /**
     * An unchanged value returns early, so emitter parameters are recomputed only when throttle
     * actually moves.
     */
    private fun setThrottle(throttle: Float) {
        if (this.throttle == throttle) return

        this.throttle = throttle
        updateSteamParams()
    }


    private fun updateSteamParams() {

        steam.rate = 1.0f * throttle

        steam.minInterval = 500L
        steam.maxInterval = 800L

        steam.sizeRange = Bounds(10f, 48f)

        // Throttle 1 gives baseAngle 0.75 and spreadAngle 0.75, so angleRange is 0 to 1.5;
        // throttle 0 gives 0.25 and a range of 0 to 0.5. Dividing and then multiplying by 100
        // leaves spreadAngle equal to baseAngle.
        val baseAngle = 0.5f * throttle + 0.25f
        val spreadAngle = baseAngle / 100 * 100

        steam.angleRange = Bounds(
            baseAngle - spreadAngle,
            baseAngle + spreadAngle
        )

        // Opacity runs from 0.2 at throttle 0 to 0.4 at throttle 1.
        steam.opacity = 0.2f + 0.2f * throttle

    }

    override fun doUpdate(delta: UpdateDelta) {
        // Smoke exists only after doStageAdded has run.
        if (::smoke.isInitialized) {
            smoke.windSpeed = windSpeed
            smoke.windDirection = windDirection
        }
        steam.windSpeed = windSpeed
        steam.windDirection = windDirection

        super.doUpdate(delta)
    }

    override fun doPlayStateChange(isPlay: Boolean) {
        if (::smoke.isInitialized) {
            smoke.play = isPlay
        }
        steam.play = isPlay
    }

    /**
     * Unsubscribes and disposes both emitters; the isDisposed checks keep a repeated removal from
     * disposing twice.
     */
    override fun doStageRemoved() {
        super.doStageRemoved()
        getTrain().stateChanged.remove(stateListener)

        if (::smoke.isInitialized && !smoke.isDisposed) {
            smoke.dispose()
        }
        if (!steam.isDisposed) {
            steam.dispose()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Emitters are built before the listener is added, since the listener writes to steam.
        initSmokePuffs()
        initSteamPuffs()
        getTrain().stateChanged.add(stateListener)
    }

    override fun doColorTransform() {
        if (stage == null) return
        // Tone is the actor's depth divided by camera scale and drives the landscape color
        // transform.
        val tone = worldZ / landscapeView.getCamera().scale
        LandscapeContext.applyColorTransform(context, colorTransform, tone)
        if (::smoke.isInitialized) {
            val smokeDob = smoke.requireDisplay()
            val smokeColorT = smokeDob.requestColorTransform()
            // Smoke gets its own transform, a fixed base color multiplied by the landscape
            // transform, instead of the shared one.
            ColorTransformUtils.setColor(smokeColorT, 0x6E6D68)
            ColorTransformUtils.multiply(smokeColorT, colorTransform, smokeColorT)
            smokeDob.applyColorTransform()
        }
        steam.requireDisplay().setColorTransform(colorTransform)
        locomotiveBody.setColorTransform(colorTransform)
        colorPart.setColorTransform(colorTransform)
        tenderBlack.setColorTransform(colorTransform)
        tenderColor.setColorTransform(colorTransform)
        top.setColorTransform(colorTransform)
        armature.displayObject.setColorTransform(colorTransform)
        frontWheel?.setColorTransform(colorTransform)
        backWheel?.setColorTransform(colorTransform)
        wheel.setColorTransform(colorTransform)
        with(headlight) {
            // The headlight shows only while the context's lights are enabled, and then gets the
            // "light" variant of the transform.
            setVisible(context.lights.isEnabled())
            if (isVisible()) {
                val colorT = requestColorTransform()
                LandscapeContext.applyColorTransform(context, colorT, tone, "light")
                applyColorTransform()
            }
        }
    }

    override fun tick(dt: Long) {
        // Animation speed is proportional to train speed: vx 0.05 plays at speed 1, vx 0.025 at
        // half.
        armature.animation.speed = getTrain().vx / 0.05f
        if (isPlayState) {
            armature.advance(dt)
        }
        // Rotation added this tick is the travel vx*dt scaled by wheelFactor and negated; for
        // example, vx 0.05 over dt 20 travels 1 unit before scaling.
        val distancePassed = -(getTrain().vx * dt) * wheelFactor

        var myChild = backWheel
        if (myChild != null) {
            myChild.rotation += distancePassed
        }
        myChild = frontWheel
        if (myChild != null) {
            myChild.rotation += distancePassed
        }
        rotatedPart.rotation += distancePassed

        // While steam still emits after the train stopped steaming, throttle drops by 0.001 per
        // ms, so from 1 it goes below 0 after about 1000 ms; then throttle is reset to 1 and
        // emission stops.
        if (steam.emitting && !getTrain().isSteaming()) {
            if (!throttle.isNaN()) {
                setThrottle(throttle - dt * 0.001f)
                steam.rate = 1.0f * throttle
                if (throttle < 0) {
                    setThrottle(1f)
                    steam.emitting = false
                }
            }
        }
        super.tick(dt)
    }

}
