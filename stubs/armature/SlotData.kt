/* Stand-in for the armature runtime's slot data (see Armature.kt). */
package model

import app.slot.Transform

/** A point of a display ([coords]: x, y). */
class Point(x: Float = 0f, y: Float = 0f) {
    val coords = floatArrayOf(x, y)
}

/** What a slot displays: its [transform] in the armature and its [pivot]. */
class DisplayData(var transform: Transform? = null, var pivot: Point? = null)

/** A slot's data: its [state] and its display's data. */
class SlotData(val state: Int, private val displayData: DisplayData) {
    fun getDisplayData(): DisplayData = displayData
}
