/*
 * A LandscapePart with a container named "root" added to the landscape; attach and detach set its
 * own started and attached flags and pass the change on to its children.
 */
package app.landscape2

import rs.lib.mp.pixi.DisplayObjectContainer

class LandscapeRootLayer(landscape: Landscape) : LandscapePart() {
    init {
        this.landscape = landscape
        val sprite = DisplayObjectContainer()
        landscape.addChild(sprite)
        sprite.name = "root"
        this.sprite = sprite
    }

    override fun dispose() {
        // Each child's dispose must take it out of children, or this loop never ends.
        while (this.children.size != 0) {
            children[0].dispose()
        }
        this.children = ArrayList()
    }

    override fun attach() {
        this.started = true
        this.attached = true
        attachPendingChildren()
    }

    override fun detach() {
        this.started = false
        this.attached = false
        detachChildren()
    }
}
