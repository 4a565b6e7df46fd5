package rs.lib.mp.gl.actor

import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

object ZOrderSorter {

    /**
     * Sort display children by z in descending order, bringing the ones with smaller z to the end of the list.
     */
    @JvmStatic
    fun sortByZ(container: DisplayObjectContainer) {
        // Selection-style pass: for each position, moves the child with the largest z after it to
        // just before the current child. NaN-z children are skipped as starting points.
        val count = container.children.count()
        for (i in 0 until count) {
            val d1 = container.getChildAt(i)
            var z1 = d1.pseudoZ
            if (z1.isNaN()) continue
            var z2 = z1
            var d2: DisplayObject? = null
            for (j in i until count) {
                val d: DisplayObject = container.getChildAt(j)
                val z: Float = d.pseudoZ
                // Written as a negation so NaN z values never win.
                if (!(z > z2)) continue
                d2 = d
                z2 = z
            }
            d2?.let {
                if (d2 === d1) {
                    severe("unexpected")
                }
                container.addChildAt(it, container.children.indexOf(d1))
            }
        }
    }
}
