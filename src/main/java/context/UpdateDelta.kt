package context

import id.LandscapeContext

/** The landscape's update delta under the package name the downtown imports. */
typealias UpdateDelta = scene.UpdateDelta

/** [LandscapeContext.updateColorTransform] under the import the downtown uses. */
fun LandscapeContext.updateColorTransform(colorTransform: FloatArray, distance: Float, method: String? = null) =
    updateColorTransform(colorTransform, distance, method)
