package scene

import id.LandscapeContext

/** Sets [colorTransform] to the landscape's light at [distance], by [method] ("light", "ground"...). */
fun LandscapeContext.applyTint(colorTransform: FloatArray, distance: Float, method: String?) =
    updateColorTransform(colorTransform, distance, method)
