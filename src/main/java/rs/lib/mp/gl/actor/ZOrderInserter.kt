package rs.lib.mp.gl.actor

import logging.Log
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

object ZOrderInserter {

    /**
     * Put new child to a container parsing through its children and finding a child with appropriate z value.
     */
    fun insertByZ(container: DisplayObjectContainer, newChild: DisplayObject) {
        // A NaN z cannot be placed, so it throws rather than append.
        val z = newChild.pseudoZ
        if (z.isNaN()) {
            throw IllegalStateException("z is NaN for a child.name=" + newChild.name)
        }

        // Children are kept in descending z; the new child goes before the first child with z at
        // or below its own, so among equal z it lands first. With none found it goes last.
        for (child in container.children) {
            val childZ = child.pseudoZ
            if (!childZ.isNaN() && childZ <= z) {
                container.addChildAt(newChild, container.children.indexOf(child))
                return
            }
        }

        container.addChild(newChild)
    }

    /**
     * Puts the container's children that have a z into z order, as insertByZ would have placed
     * them; children without a z keep their places.
     */
    fun attach(container: DisplayObjectContainer) {
        for (child in ArrayList(container.children)) {
            if (child.pseudoZ.isNaN()) continue
            container.removeChild(child)
            insertByZ(container, child)
        }
    }

    /**
     * Throws if any two neighbors with non-NaN z have the later one greater; a NaN on either side
     * skips that pair.
     */
    fun checkZOrder(container: DisplayObjectContainer) {
        var prevChild: DisplayObject? = null
        for (child in container.children) {
            if (prevChild == null) {
                //first time
                prevChild = child
                continue
            }

            val z = child.pseudoZ
            val zPrev = prevChild.pseudoZ

            if (!z.isNaN() && !zPrev.isNaN() && z > zPrev) {
                severe("child.name=" + child.name + ", z=" + z)
                severe("prevChild.name=" + prevChild.name + ", z=" + zPrev)
                Log.putString("child.name", child.name)
                Log.putString("prevChild.name", prevChild.name)
                throw IllegalStateException("Incorrect order, child.z > prevChild.z")
            }

            prevChild = child
        }
    }
}
