/*
 * Makes bush sprites sway in the wind. Before attach, it wraps every child of every bush container
 * in a WindVector. A WindModel attached to the context reports speed changes, which are turned
 * into one shared vertical shift and pushed to all vectors. Layout places the container from the
 * manifest pivot or the landscape height, and moves the named left and right containers by meter
 * offsets. The order matters: vectors are collected in onBeforeAttach, the wind model is hooked in
 * onAttach, and vectors are disposed only when the container detaches.
 */
package app.season.landscape

import scene.UpdateDelta
import motion.WindMath
import motion.WindVector
import color.ColorTransformUtils
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import time.units.DelegateFactory
import wind.WindModel
import kotlin.random.Random

class BushLandscapePart(name: String) : SpriteTreeSeasonBook(name) {

    private var verticalShift: Float = 0f
        private set

    /**
     * These observers act only while attached. Values set earlier take effect at the next
     * updateLayout or refresh.
     */
    var vectorVerticalShift: Float by DelegateFactory.observable(0f) { onVerticalShiftChanged(it) }
    var vectorLeftX: Float by DelegateFactory.observable(Float.NaN) { onLeftXChanged(it) }
    var vectorRightX: Float by DelegateFactory.observable(Float.NaN) { onRightXChanged(it) }
    private var scale: Float = Float.NaN
    private val vectors = ArrayList<WindVector>()
    private var windModel: WindModel = WindModel()
    /**
     * On each wind change, only the shift is recomputed and pushed to the vectors. Play state and
     * color are left as they are.
     */
    private val windEventListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            verticalShift = computeVerticalShift()
            for (vector in vectors) {
                vector.setShift(verticalShift)
            }
        }
    }
    private val disposedVectors = ArrayList<WindVector>()
    private var windOverride: Float = Float.NaN

    init {
        parallaxDistance = 100f
    }

    private fun collectVectors() {
        // Every direct child must be a DisplayObjectContainer or the cast throws. Each grandchild
        // gets one vector. Vectors are appended, so the list must be cleared before collecting
        // again.
        var list = getContainer().children
        var n = list.size
        for (i in 0 until n) {
            var bush = list[i] as DisplayObjectContainer
            var m = bush.children.size
            for (j in 0 until m) {
                var dob = bush.getChildAt(j)
                var vector = this.createVector(dob)
                vectors.add(vector)
            }
        }
    }

    private fun computeVerticalShift(): Float {
        var value = windModel.getSpeed()
        // A non-NaN override takes precedence over the model speed. A NaN result gives a shift of
        // 0, and otherwise WindMath maps the speed with factor 1.5.
        if (!this.windOverride.isNaN()) value = this.windOverride
        if (value.isNaN()) {
            return 0f
        }
        return WindMath.computeShift(value, 1.5f)
    }

    private fun createVector(dob: DisplayObject): WindVector {
        val vector = WindVector(dob)
        vector.setName(dob.name)
        // The period is drawn from 4 to 12, so neighbouring bushes sway out of step.
        vector.setPeriod(4 + 8 * Random.nextFloat())
        vector.setDamping(0.9f)
        return vector
    }

    private fun clearVectors() {
        for (vector in vectors) {
            vector.dispose()
        }
        vectors.clear()
    }

    private fun updateLayout() {
        var landscapePart = getRequiredPart()
        getContainer().x = 0f
        val landscapeHeight = landscapePart.landscapeHeight.toFloat()
        // The base y is the second pivot value times pixels per meter when the manifest has a
        // pivot for the current layout mode, and the landscape height otherwise. Example: pivot 3
        // at 20 pixels per meter with vectorVerticalShift 0.5 gives 60 + 10 = 70.
        val orientationInfo = landscape.requireInfo().manifest.getOrientationInfo(landscape.layoutMode)
        val pivot = orientationInfo?.pivot
        var pivotValue = pivot?.values?.get(1)
        val diff = pivotValue?.times(getPixelsPerMeter())
        var offsetY = 0f
        offsetY = diff ?: landscapeHeight
        var shift = offsetY + this.vectorVerticalShift * getPixelsPerMeter()
        this.getContainer().y = shift
        // A NaN scale, which is the default until setScale3 is called, leaves the container scale
        // untouched.
        if (!this.scale.isNaN()) {
            this.getContainer().scale = this.scale
        }
        if (!this.vectorLeftX.isNaN()) {
            // getChildByName is used for these named children, so they must exist whenever the
            // matching x is set.
            var childLeft = this.getContainer().getChildByName("container_left_mc")
            childLeft.x = this.vectorLeftX * getPixelsPerMeter()
        }
        if (!this.vectorRightX.isNaN()) {
            var childRight = this.getContainer().getChildByName("container_right_mc")
            childRight.x = this.vectorRightX * getPixelsPerMeter()
        }
    }

    private fun updateShift() {
        // verticalShift must be stored before applyVectorShift, which pushes it into every vector.
        verticalShift = this.computeVerticalShift()
        applyVectorShift()
    }

    private fun updateVectorsTransform() {
        // Used for light-only updates: it recolors the vectors with the same distance of 10 as
        // applyVectorShift, but does not touch play state or shift.
        var tr = ColorTransformUtils.create()
        this.context.updateColorTransform(tr, 10f)
        var n = vectors.size
        for (i in 0 until n) {
            val vector = vectors[i]
            var frameContainer = vector.getContainer()
            DisplayUtil.setColorTransform2(frameContainer, tr)
        }
    }

    private fun applyVectorShift() {
        val context = this.context
        val isPlaying = this.isPlaying()
        val tr = ColorTransformUtils.create()
        context.updateColorTransform(tr, 10f)
        val n: Int = vectors.size
        for (i in 0 until n) {
            val vector = vectors[i]
            vector.setPlay(isPlaying)
            // Paused vectors are reset before the shift is applied.
            if (!isPlaying) {
                vector.reset()
            }
            vector.setShift(verticalShift)
            val frameContainer: DisplayObjectContainer = vector.getContainer()
            DisplayUtil.setColorTransform2(frameContainer, tr)
        }
    }

    private fun onLeftXChanged(value: Float) {
        if (!this.attached) return
        this.updateLayout()
    }

    private fun onRightXChanged(value: Float) {
        if (!this.attached) return
        this.updateLayout()
    }

    private fun onVerticalShiftChanged(value: Float) {
        if (!this.attached) return
        this.refresh()
    }

    /**
     * The wind model is attached and the listener registered before super.onAttach runs;
     * refreshPosition follows.
     */
    override fun onAttach() {
        windModel.attach(context)
        windModel.onChange.add(windEventListener)
        windModel.setPlay(isPlaying())
        super.onAttach()
        refreshPosition()
    }

    /**
     * Runs before attach, so the container's bush children must already be in place for
     * collectVectors.
     */
    override fun onBeforeAttach() {
        this.collectVectors()
        this.updateShift()
        this.refresh()
    }

    fun setScale3(scale: Float) {
        this.scale = scale
    }

    /**
     * Disposing the vectors here empties the list, so the next onBeforeAttach builds a fresh set
     * instead of duplicating.
     */
    override fun onContainerDetached() {
        this.clearVectors()
        disposedVectors.clear()
    }

    /**
     * Removing the listener stops shift updates, but the wind model itself is disposed only in
     * onDispose.
     */
    override fun onDetach() {
        windModel.onChange.remove(windEventListener)
        super.onDetach()
    }

    override fun onDispose() {
        super.onDispose()
        windModel.dispose()
    }

    override fun onUpdate(delta: UpdateDelta) {
        super.onUpdate(delta)
        // Weather or full updates recompute the shift, which also recolors. Light-only updates
        // just recolor.
        if (delta.all || delta.weather) {
            this.updateShift()
        } else if (delta.light) {
            this.updateVectorsTransform()
        }
    }

    override fun onTick() {
        // Layout is recomputed on every tick while attached2 is set.
        if (!attached2) return
        this.updateLayout()
    }


    override fun onSetVisible(value: Boolean) {
        super.onSetVisible(value)
        val n = this.vectors.size
        for (i in 0 until n) {
            val vector = this.vectors[i]
            vector.setPlay(value)
        }
        this.windModel.setPlay(value)
    }

    /**
     * Moves the sprite by the pan offset for parallax distance 100. It throws when there is no
     * sprite.
     */
    override fun updatePosition() {
        var position = this.getRequiredPart().getPanOffset(this.parallaxDistance)
        val dob = this.sprite ?: throw IllegalStateException("Required value was null.")
        dob.x = position.values[0]
        dob.y = position.values[1]
    }

    companion object
}
