/*
 * Shows the node keyed "Angel" from a loaded sprite tree and tints it with the "light" color
 * transform at distance 225. The tint is applied on attach and again on each update that reports
 * all or light changes.
 */
package app.landscape.town

import app.landscape2.AbstractSpriteTreeLoader
import scene.UpdateDelta
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree

class AngelLandscape(path: String) : AbstractSpriteTreeLoader("landscape/town/angel", path, null) {
    override fun onSpriteAttached() {}

    override fun createNode(spriteTree: SpriteTree): DisplayObjectContainer {
        // The cast throws if the tree has no "Angel" node, because null cannot be cast to a
        // non-null container.
        val node = spriteTree.getDisplayObjectForKeyOrNull("Angel") as DisplayObjectContainer
        return node
    }


    override fun shouldBeShown(): Boolean {
        return true
    }

    override fun onSpriteDetaching() {}

    override fun onAttach() {
        super.onAttach()
        applyTint()
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (!delta.all && !delta.light) return

        applyTint()
    }

    private fun applyTint() {
        // The tint needs an attached sprite; calling it without one throws IllegalStateException.
        val sprite = sprite ?: error("Required value was null.")
        val transform = sprite.requestColorTransform()
        context.updateColorTransform(transform, 225f, "light")
        sprite.applyColorTransform()
    }
}
