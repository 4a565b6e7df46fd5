package newyear

import app.landscape2.LandscapePart
import geometry.Rect2

/**
 * The New Year tree: shown in winter only, drawn at [treeScale], its tree width and height (in
 * vector units) making the area centred on its foot that answers taps.
 */
class NewYearTree(distance: Float, path: String, anchorName: String?) : LandscapePart(path, anchorName) {
    private var treeWidth = 0f
    private var treeHeight = 0f
    var treeScale = 1f

    init {
        this.distance = distance
    }

    fun setTreeWidth(value: Float) {
        treeWidth = value
    }

    fun setTreeHeight(value: Float) {
        treeHeight = value
    }

    override fun onAttach() {
        val c = getContainer()
        c.scale = treeScale
        c.hitRect = Rect2(-treeWidth / 2, -treeHeight, treeWidth, treeHeight)
        c.isVisible = context.seasonId == "winter"
    }
}
