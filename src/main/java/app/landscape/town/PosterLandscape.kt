/*
 * Replaces a "stub" sprite with a randomly chosen poster sprite, scaled to cover the stub. The
 * poster is shifted randomly along x and clipped to the stub's rectangle. The snow, body and
 * "container" children are then tinted at distance 205 on attach and on all or light updates.
 */
package app.landscape.town

import app.landscape2.LandscapePart
import scene.UpdateDelta
import geometry.Rect2
import random.RandomSource
import debug.DebugFlags
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sprite

class PosterLandscape(path: String) : LandscapePart(path) {

    private var poster: Sprite? = null
    private var stubHeight: Float = 0F
    private val clip = Rect2()

    override fun onInit() {
        setDistance(205f)
    }

    override fun onAttach() {
        // Pick a random poster and fit it into the area of the stub it replaces
        val random = RandomSource
        // Assuming nextFloat gives 0 up to but not including 1, num is 0 to 9, so the names run
        // "Poster1" to "Poster10"; debug builds always pick "Poster6".
        var num = (random.nextFloat() * 10).toInt()
        if (DebugFlags.isDebug) {
            num = 5
        }
        val stubName = "Poster" + (num + 1).toString()
        val container = container.getChildByName("container") as DisplayObjectContainer
        val stub = container.getChildByName("stub") as Sprite
        // If no sprite has that name, attach ends here, leaving the stub in place and untinted.
        poster = findSprite(stubName) as Sprite?
        val poster = poster ?: return
        stubHeight = stub.getHeight()
        // Scale first matches heights, then widens if the poster would still be too narrow. For
        // example, a 150×50 stub and an 80×40 poster give 1.25, then 1.875, so the poster covers
        // the stub in both directions.
        var scale = stubHeight / poster.getHeight()
        if (stub.getWidth() > poster.getWidth() * scale) {
            scale = stub.getWidth() / poster.getWidth()
        }
        poster.setScaleX(scale)
        poster.setScaleY(scale)
        // Shifts the poster left by a random fraction of how much wider it is than the stub.
        poster.setX(-random.nextFloat() * (poster.getWidth() - stub.getWidth()))
        poster.setY(stub.getHeight() / 2 - poster.getHeight() / 2)

        // The clip object is attached before its bounds are set; both refer to the same Rect2, so
        // it ends up stub-sized.
        container.setClipRect(clip)
        clip.setX(0f)
        clip.setY(0f)
        clip.setWidth(stub.getWidth())
        clip.setHeight(stub.getHeight())

        // The poster goes behind the other children, and the stub is removed only if it is still
        // parented.
        container.addChildAt(poster, 0)
        if (stub.parent != null) {
            container.removeChild(stub)
        }

        refreshTints()
    }

    override fun onDetach() {
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.all) {
            refreshTints()
            return
        }

        if (delta.light) {
            applyTints()
        }
    }

    private fun refreshTints() {
        applyTints()
    }

    /**
     * Snow is optional, but "body" and "container" must exist.
     */
    private fun applyTints() {
        container.getChildByNameOrNull("snow")?.let { snow ->
            val snowTransform = snow.requestColorTransform()
            context.updateColorTransform(snowTransform, 205f, "snow")
            snow.applyColorTransform()
        }

        val body = container.getChildByName("body")
        val bodyTransform = body.requestColorTransform()
        context.updateColorTransform(bodyTransform, 205f)
        body.applyColorTransform()

        val light = container.getChildByName("container")
        val lightTransform = light.requestColorTransform()
        context.updateColorTransform(lightTransform, 205f, "light")
        light.applyColorTransform()
    }
}
