package app.skin

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class ChildInserter(private val container: DisplayObjectContainer, private var insertBefore: DisplayObject? = null) {

    fun insertChild(dob: DisplayObject) {
        // With no anchor, or an anchor not in the container, the index is -1, so the child is appended instead of inserted.
        var i = insertBefore?.let { container.children.indexOf(it) } ?: -1
        if (i == -1) {
            container.addChild(dob)
        } else {
            container.addChildAt(dob, i)
        }
    }
}
