/*
 * Holds one lit room of a house: a RoomLight view that schedules its light and a list of RoomChild
 * objects that draw it. Construction registers the room with its house, and the house then drives
 * activation, visibility and coloring.
 */
package app.house3

import app.landscape2.RoomLight

class Room(
    val house: House,
    val type: Int,
) {
    companion object
    var name: String? = null
    private var disposed = false
    var visible = false
        set(value) {
            if (field == value) return
            field = value
            children.forEach { it.setVisible(value) }
        }
    val view = RoomLight()
    private val children = ArrayList<RoomChild>()
    /**
     * Read by House as wake and sleep times for type 2 rooms; NaN until set.
     */
    var posX = Float.NaN
    var posY = Float.NaN

    init {
        house.addRoom(this)
    }

    fun addChild(child: RoomChild) {
        child.setVisible(visible)
        children.add(child)
    }

    fun activate() {
        // The view gets the landscape context before children load and before it starts, and
        // deactivate undoes these steps in reverse.
        view.landscapeContext = house.landscape.context
        children.forEach { it.load() }
        view.start()
    }

    fun deactivate() {
        view.stop()
        children.forEach { it.unload() }
    }

    fun dispose() {
        disposed = true
        children.forEach { it.dispose() }
    }

    fun applyColorTransforms(ct: FloatArray, airCt: FloatArray) {
        children.forEach {
            it.setColorTransforms(ct, airCt)
        }
    }

    override fun toString(): String {
        return name ?: "[Room]"
    }
}
