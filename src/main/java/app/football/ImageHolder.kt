/*
 * Pairs a late-assigned sub-texture image with a scale starting at 0.001.
 */
package app.football

import rs.lib.mp.pixi.SubTextureImage

internal class ImageHolder {
    lateinit var image: SubTextureImage
    var scale: Float = 0.001f
}
