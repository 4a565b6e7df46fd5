/*
 * Represents one car of a train: it keeps the length that Train.addVan uses to lay cars end to
 * end, and it flips the horizontal scale of marked display objects to match the train's travel
 * direction.
 */
package train

import app.landscape2.LandscapeView
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import actor.LandscapeActor

abstract class TrainCar(private val train: Train, landscapeView: LandscapeView, dob: DisplayObject) : LandscapeActor(landscapeView, dob) {
    private var length: Float = 0f

    init {
        isInteractive = false
    }

    fun getTrain(): Train {
        return train
    }

    fun setLength(length: Float) {
        this.length = length
    }

    fun getLength(): Float {
        return this.length
    }

    /**
     * Recurses through all nested containers; each child whose data is "mirror" gets scaleX =
     * -directionSign, so a sign of 1 gives -1.
     */
    private fun mirrorChildren(n: DisplayObjectContainer) {
        for (child in n.children) {
            if (child.data == "mirror") {
                child.scaleX = -train.directionSign.toFloat()
            }
            if (child is DisplayObjectContainer) {
                mirrorChildren(child)
            }
        }
    }

    fun refreshMirror() {
        mirrorChildren(container)
    }

    fun applyMirror() {
        this.mirrorChildren(container)
    }

}
