/*
 * A cloud sprite wraps one texture region in a container whose scale tracks depth. Assigning
 * pseudoZ asks the owning CloudField for depthScale / pseudoZ and applies it to both axes, so the
 * reported width, height and move speed all shrink as pseudoZ grows.
 */
package landscape.clouds

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SubTextureImage
import rs.lib.mp.pixi.TextureRegion

class Cloud(cloudField: CloudField, textureRegion: TextureRegion) : DisplayObjectContainer() {
    val body = SubTextureImage(textureRegion).apply {
        name = "cloud_body"
    }
    private val cloudField: CloudField
    /**
     * With depthScale 4000 and pseudoZ 2000 the factor is 2, so a 100px body reports width 200.
     */
    override var pseudoZ = 0f
        set(value) {
            val depth = cloudField.depthFactorFor(value)
            scaleX = depth
            scaleY = depth
            field = value
        }
    private var effect: CloudEffect? = null
    private var cloudIndex = -1


    init {
        this.cloudField = cloudField
        addChild(body)
    }

    override fun doDispose() {
        effect?.dispose()
        effect = null
    }

    val height: Float
        get() {
            return body.height * scaleX
        }

    val width: Float
        get() {
            return body.width * scaleX
        }

    fun getEffect(): CloudEffect? {
        return effect
    }

    fun getMoveSpeed(): Float {
        return cloudField.depthFactorFor(pseudoZ) * cloudField.windSpeed
    }

    fun setEffect(e: CloudEffect?) {
        effect = e
    }

    fun setCloudIndex(index: Int) {
        cloudIndex = index
    }
}
