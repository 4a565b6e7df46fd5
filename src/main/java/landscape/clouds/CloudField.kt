/*
 * Keeps a field of drifting cloud sprites sized by a density for each side of a weather
 * transition, and fades the surplus of the larger side. Setters on offsets, densities and
 * cloudAlpha only set flags and invalidate. validateContent later rebalances clouds, reapplies
 * alpha and pushes the shared color transform array to every active cloud. Clouds come from a pool
 * whose first activeClouds.size entries are the active ones, so acquiring and removing keep that
 * prefix in step. A non-null preset list replaces the automatic counts with a fixed set, and tick
 * moves each active cloud sideways, wrapping at the frame edges.
 */
package landscape.clouds

import color.ColorTransformUtils
import format.NumberFormat
import ids.IntRandomSource
import kotlin.math.max
import kotlin.math.min
import logging.Log
import math.FloatCompare
import random.RandomSource
import rs.core.severe
import rs.lib.mp.pixi.TextureAtlas
import app.skin.LayoutBox
import util.Bounds
import debug.DebugFlags

class CloudField(private val atlas: TextureAtlas, private val textureNamePrefix: String, cloudCount: Int) : LayoutBox() {
    // height excluded from the cloud area when counting clouds for leftDensity
    var topOffset = 0f
        set(value) {
            // Changing it marks the layout invalid, so the next validateContent recounts clouds.
            if (field == value) {
                return
            }
            field = value
            layoutValid = false
            invalidate()
        }

    // same as topOffset, for rightDensity
    var bottomOffset = 0f
        set(value) {
            if (field == value) return
            field = value
            layoutValid = false
            invalidate()
        }

    private var lastLeftCount = 0
    private var lastRightCount = 0
    /**
     * These are dirty flags read by validateContent; while initialized is false, the next
     * validation does a full rebuild.
     */
    private var initialized = false
    private var alphaValid = false
    private var layoutValid = false
    private var colorTransformValid = false

    /**
     * Not null value means CloudField is in preset mode, when static amount and type of clouds is set.
     * Null value means that cloud field regulates clouds forming and destroying.
     */
    private var presetClouds: ArrayList<Cloud>? = null

    /** clouds displayed right now */
    private val activeClouds = ArrayList<Cloud>()
    // pool of created clouds, reused when clouds are added again
    private val cloudPool = ArrayList<Cloud>()

    var cloudAlpha = 1f
        set(value) {
            // A new fade value only needs applyAlpha, so this clears alphaValid rather than
            // layoutValid.
            if(cloudAlpha == value) return;
            field = value;
            alphaValid = false
            invalidate()
        }
    // clouds whose alpha follows cloudAlpha while the left and right cloud counts differ
    private val visibleClouds = ArrayList<Cloud>()

    var leftDensity = 0.5f
        /**
         * How many clouds per 20000px
         */
        set(value) {
            // Values outside 0 to 1.5 are logged and dropped, and the previous density stays.
            if(value < 0 || value > 1.5) {
                severe("Illegal argument value, density = $value")
                return
            }

            if(field == value) return
            field = value
            layoutValid = false
            invalidate()
        }
    var rightDensity = 0.5f
        set(value) {
            if(value < 0 || value > 1.5) {
                severe("Illegal argument value, density = $value")
                return
            }

            if(field == value) return
            field = value
            layoutValid = false
            invalidate()
        }
    /**
     * This is in pixels per second before depth scaling; negative values move clouds left.
     */
    var windSpeed = -12f
    private val cloudTypeRandom = IntRandomSource(cloudCount, cloudCount, cloudCount)
    private val extraHeight = 400f
    private var depthScale = 1f
    private val colorTransform = ColorTransformUtils.zeroOffsets()
    private val cloudContainer = LayoutBox()
    /**
     * This is the initial range of depths drawn for new clouds. With depthScale 4000 it gives
     * scales from 4 down to 0.2.
     */
    private var pseudoZRange = Bounds(1000f, 20000f)
    private val controller = CloudController(this)

    init {
        name = "ClassicCloudField"
        addChild(cloudContainer)
    }

    private fun addCloud(cloud: Cloud) {
        cloudContainer.addChild(cloud)
        activeClouds.add(cloud)
    }

    /**
     * Recomputes the target count for each side and reshapes activeClouds and the fading list to
     * match. For example, width 1000, container height 800, offsets 0 and densities 0.5 and 0.1
     * give 20 and 4 clouds, so maxCount is 20 and 16 of them must fade. It returns early when both
     * counts are unchanged.
     */
    private fun rebalanceClouds() {
        var cloudHeight = cloudContainer.height - topOffset
        val leftCount = countForDensity(leftDensity, cloudHeight)
        val rightCount = countForDensity(rightDensity, cloudContainer.height - bottomOffset)
        if (lastLeftCount == leftCount && lastRightCount == rightCount) {
            return
        }
        lastLeftCount = leftCount
        lastRightCount = rightCount

        val maxCount = max(leftCount, rightCount)
        val invisibleCount = maxCount - min(leftCount, rightCount)
        var i = 0
        var size = visibleClouds.size
        // Drops from the fading list every cloud that has already reached full alpha. i and size
        // step back so that the shifted element is not skipped.
        while (i < size) {
            val cloud = visibleClouds[i]
            if (!activeClouds.contains(cloud)) {
                throw IllegalStateException("cloud is missing in myClouds")
            }
            if (cloud.alpha == 1f) {
                visibleClouds.removeAt(i)
                i--
                size--
            }
            i++
        }
        // if there are visible clouds, then remove them first
        var removeCount = max(0, activeClouds.size - maxCount)
        i = 0
        size = visibleClouds.size
        // While removals are still needed, pops fading clouds from the end of the list and resets
        // their alpha to 1, so a pooled cloud comes back opaque.
        while (i < size) {
            if (removeCount == 0) break
            val cloud = visibleClouds.removeAt(visibleClouds.size - 1)
            if (!activeClouds.contains(cloud)) {
                throw RuntimeException("cloud is missing in myClouds")
            }
            removeCloud(cloud)
            removeCount--
            cloud.alpha = 1f
            i++
        }
        // if there are still more clouds to remove, then remove the last ones
        if (removeCount > activeClouds.size) {
            throw RuntimeException("Unexpected removeCount=$removeCount, myClouds.size()=${activeClouds.size}")
        }
        // The remaining removals take the last active clouds; removeCloud also drops them from the
        // fading list.
        for (c in 0 until removeCount) {
            removeCloud(activeClouds[activeClouds.size - 1])
        }
        // The vertical band leaves out the offset of whichever side has more clouds.
        val maxY = if (lastLeftCount > lastRightCount) topOffset else bottomOffset
        // if left or right does not have enough activeClouds, then add missing ones
        run {
            var c = 0
            val g = RandomSource.shared
            if (maxCount > activeClouds.size) {
                c = maxCount - activeClouds.size
                for (i in 0 until c) {
                    val cloud = obtainCloud()
                    addCloud(cloud)
                    // x spans from -width/2 - cloud.width to width/2 + cloud.width, so a new cloud
                    // may start off screen. y spans from -cloudContainer.height up to -maxY -
                    // cloud.height.
                    val myRight = -cloud.width + (width + cloud.width * 2) * g.nextFloat() - width / 2
                    val y = -maxY - cloud.height - (cloudContainer.height - maxY - cloud.height) * g.nextFloat()
                    cloud.x = myRight
                    cloud.y = y

                    // New clouds fill the fading list first, up to the difference between the two
                    // counts.
                    if (visibleClouds.size < invisibleCount) {
                        visibleClouds.add(cloud)
                    }
                }
            }
        }
        // if number of visible clouds is less than required, then begin hiding another one
        if (visibleClouds.size < invisibleCount) {
            val toAdd = invisibleCount - visibleClouds.size
            for (i in 0 until toAdd) {
                // Each extra fading cloud is found by scanning activeClouds in a circle from a
                // random start and taking the first one that is not already fading.
                val offset = (activeClouds.size * RandomSource.shared.nextFloat()).toInt()
                for (j in 0 until activeClouds.size) {
                    val cloud = activeClouds[(offset + j) % activeClouds.size]
                    if (!visibleClouds.contains(cloud)) {
                        visibleClouds.add(cloud)
                        break
                    }
                }
            }
        }
    }

    private fun removeAllClouds() {
        // Removes index 0 once for each starting entry, since each removal shifts the list.
        for (i in 0 until activeClouds.size) {
            removeCloud(activeClouds[0])
        }
        visibleClouds.clear()
        lastLeftCount = 0
        lastRightCount = 0
    }

    /**
     * The count is width × height / 20000 × density, truncated. Width 1000, height 400 and density
     * 0.75 give 15.
     */
    private fun countForDensity(density: Float, height: Float): Int {
        if(density == 0f) return 0;
        if(density.isNaN()) {
            severe("MaggieCloudField.createClouds(), density is NaN")
            return 0;
        }
        val scale = width * height / 20000f
        return (scale * density).toInt()
    }

    private fun obtainCloud(): Cloud {
        val cloud = acquireCloud()
        cloud.alpha = 1f
        cloud.isVisible = true
        cloud.pseudoZ = randomPseudoZ()
        return cloud
    }

    /**
     * The result lies between pseudoZRange.min and pseudoZRange.max.
     */
    private fun randomPseudoZ(): Float {
        return pseudoZRange.min + RandomSource.shared.nextFloat() * (pseudoZRange.max - pseudoZRange.min)
    }

    /**
     * Fading clouds get cloudAlpha, or 1 - cloudAlpha when the right side has fewer clouds. The
     * extra clouds therefore fade out as progress rises in one direction and fade in for the
     * other. A hidden cloud is shown again and repainted once its alpha is nonzero.
     */
    private fun applyAlpha() {
        var alpha = cloudAlpha
        if (lastRightCount < lastLeftCount) {
            alpha = 1 - alpha
        }
        for (c in visibleClouds) {
            c.alpha = alpha
            if (alpha != 0f && !c.isVisible) {
                c.isVisible = true
                c.setColorTransform(colorTransform)
            }
        }
    }

    /**
     * Swaps the removed cloud into pool slot activeClouds.size, just past the active prefix, so
     * acquireCloud reuses it next. Clouds that are not in the pool, such as preset ones, skip the
     * swap.
     */
    private fun removeCloud(cloud: Cloud) {
        val index = activeClouds.indexOf(cloud)
        activeClouds.removeAt(index)
        val poolIndex = cloudPool.indexOf(cloud)
        if (poolIndex != -1) {
            val last = activeClouds.size
            cloudPool[poolIndex] = cloudPool[last]
            cloudPool[last] = cloud
        }
        cloudContainer.removeChild(cloud)
        visibleClouds.remove(cloud)
    }

    /**
     * Reuses the pool entry just past the active prefix when one exists. Otherwise it creates a
     * cloud from cloudTypeRandom.next(), names it by its pool position counting from 1, and
     * appends it.
     */
    private fun acquireCloud(): Cloud {
        val next = activeClouds.size
        val cloud: Cloud
        if (cloudPool.size > next) {
            cloud = cloudPool[next]
            cloud.isVisible = true
        } else {
            cloud = createCloud(cloudTypeRandom.next())
            cloud.name = "cloud_${cloudPool.size + 1}"
            cloudPool.add(cloud)
        }
        cloud.setColorTransform(colorTransform)
        return cloud
    }

    /**
     * Moves cloud depending on the cloud pseudo z, tick and wind speed.
     * There is Special case at which cloud is put from one side of the frame to the other
     */
    private fun moveCloud(cloud: Cloud, dt: Float) {
        // Distance is windSpeed × seconds × depth factor, so windSpeed -12, dt 1000 ms and factor
        // 2 move the cloud 24px left. A cloud whose right edge would pass -width/2 jumps to x =
        // width/2, and one whose left edge would pass width/2 jumps to -width/2 - cloud.width.
        val distance = windSpeed * (dt / 1000) * depthFactorFor(cloud.pseudoZ)
        var x = cloud.x + distance
        if (cloud.x + cloud.width + distance < -width / 2)
            x = width / 2
        else if (cloud.x + distance > width / 2)
            x = -width / 2 - cloud.width

        if (x == cloud.x) {
            return
        }
        cloud.x = x
    }


    /**
     * Clears everything, then either adds the preset clouds unchanged or regenerates the counts
     * and alpha, and finally repaints all active clouds.
     */
    private fun rebuildClouds() {
        removeAllClouds()
        val presetClouds = this.presetClouds
        if (presetClouds != null) {
            for (cloud in presetClouds) {
                addCloud(cloud)
            }
        } else {
            rebalanceClouds()
            applyAlpha()
        }
        applyColorTransform2()
    }

    private fun applyColorTransform2() {
        for (c in activeClouds) {
            c.setColorTransform(colorTransform)
        }
    }

    /**
     * The first call only rebuilds. Later calls in automatic mode rebalance on layout changes or
     * else just reapply alpha, and a pending color change is applied in either mode.
     */
    override fun validateContent() {
        if (!initialized) {
            initialized = true
            rebuildClouds()
            return
        }
        if (presetClouds == null) {
            if (!layoutValid) {
                layoutValid = true
                rebalanceClouds()
                applyAlpha()
                applyColorTransform2()
            } else if (!alphaValid) {
                alphaValid = true
                applyAlpha()
            }
        }
        if (!colorTransformValid) {
            colorTransformValid = true
            applyColorTransform2()
        }
    }

    /**
     * The stored scale is value × minSpeed, so setDepthScale(1, 4000) yields 4000.
     */
    fun setDepthScale(value: Float, minSpeed: Float) {
        depthScale = value * minSpeed
    }

    /**
     * Builds the texture name from textureNamePrefix plus the formatted number, and records the
     * number on the cloud.
     */
    fun createCloud(number: Int): Cloud {
        val name = textureNamePrefix + NumberFormat.format(number)
        val texture = atlas.getRequiredTextureRegion(name)
        val cloud = Cloud(this, texture)
        cloud.setCloudIndex(number)

        return cloud
    }

    fun getController(): CloudController {
        return controller
    }

    /**
     * Returns the live list, not a copy, so callers see the field's state and can change it.
     */
    fun getActiveClouds(): ArrayList<Cloud> {
        return activeClouds
    }

    /**
     * Sizes that are equal within FloatCompare are ignored. Once a layout has been validated in
     * automatic mode, this removes clouds above -(h + extraHeight) while keeping at least the
     * left-side count. It then tops up to that count with clouds placed between -(h + extraHeight)
     * and -topOffset - cloud.height. The container always gets height h + extraHeight.
     */
    override fun setSize(w: Float, h: Float) {
        if (FloatCompare.equal(width, w) && FloatCompare.equal(height, h)) {
            return
        }
        super.setSize(w, h)
        var x = w / 2
        var extendedCount = h + extraHeight
        if (layoutValid) {
            if ((DebugFlags.checks) && h < 0) {
                Log.entry.put("width", w)
                Log.entry.put("height", h)
                Log.entry.error(IllegalStateException("height is less than zero"))
            }

            val unused = ArrayList<Cloud>()
            val y = extendedCount - topOffset
            val frontCount = countForDensity(leftDensity, y)
            if (presetClouds == null) {
                val maxVisibleY = -extendedCount
                for (i in 0 until activeClouds.size) {
                    val cloud = activeClouds[i]
                    // A cloud is dropped only while the count left after removal stays at or above
                    // frontCount.
                    if (unused.size + frontCount < activeClouds.size && cloud.y < maxVisibleY) {
                        unused.add(cloud)
                    }
                }
                for (i in 0 until unused.size) {
                    removeCloud(unused[i])
                }
                if (!cloudContainer.height.isNaN() && frontCount > activeClouds.size) {
                    for (i in 0 until frontCount - activeClouds.size) {
                        val cloud = obtainCloud()
                        addCloud(cloud)
                        val maxX = -cloud.width + (w + cloud.width * 2) * RandomSource.shared.nextFloat() - x;
                        var yDelta = extendedCount - topOffset - cloud.height
                        if (yDelta <= 0f) {
                            severe("yDelta < 0")
                        }
                        yDelta *= RandomSource.shared.nextFloat()
                        val maxY = maxVisibleY + yDelta
                        cloud.x = maxX
                        cloud.y = maxY
                    }
                }
            }
        }

        cloudContainer.setBounds(x, h, w, extendedCount)
    }

    fun getColorTransform2(): FloatArray {
        return colorTransform
    }

    /**
     * A larger pseudoZ gives a smaller factor, which Cloud uses for scale and moveCloud uses for
     * speed.
     */
    fun depthFactorFor(pseudoZ: Float): Float {
        return depthScale / pseudoZ
    }

    /**
     * The isDisposed check covers clouds that sit in both activeClouds and cloudPool.
     */
    override fun doDispose() {
        controller.dispose()
        for (i in 0 until activeClouds.size) {
            val cloud = activeClouds[i]
            if (!cloud.isDisposed()) {
                cloud.dispose()
            }
        }
        for (cloud in cloudPool) {
            if (!cloud.isDisposed()) {
                cloud.dispose()
            }
        }
        cloudPool.clear()
        activeClouds.clear()
        visibleClouds.clear()
        super.doDispose()
    }

    /**
     * Kotlin == compares list contents, so an equal list skips the rebuild; null returns the field
     * to automatic counts.
     */
    fun setPresetClouds(clouds: ArrayList<Cloud>?) {
        if (presetClouds == clouds) {
            return
        }
        presetClouds = clouds
        rebuildClouds()
    }

    override fun invalidateColorTransform() {
        colorTransformValid = false
        invalidate()
    }

    /**
     * A new range only affects clouds obtained afterwards.
     */
    fun setPseudoZRange(range: Bounds) {
        if (pseudoZRange == range) {
            return
        }
        pseudoZRange = range
    }

    /**
     * moveCloud treats t as elapsed milliseconds.
     */
    fun tick(t: Long) {
        for (i in 0 until activeClouds.size) {
            moveCloud(activeClouds[i], t.toFloat())
        }
    }



    companion object
}
