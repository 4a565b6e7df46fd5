/*
 * Lays out one centred text label per weather cell in a horizontal row; setWeatherCells stores the
 * list and rebuilds the views, and clear drops both the list and the views.
 */
package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import weathercells.WeatherCell

/** The row of weather cells over the radar's time line: one cell per frame, with its temperature. */
class WeatherCellsBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var cells: List<WeatherCell> = emptyList()

    init {
        orientation = HORIZONTAL
    }

    fun isReady(): Boolean = true

    fun setWeatherCells(cells: List<WeatherCell>) {
        this.cells = cells
        update()
    }

    /**
     * Each call discards the old views and makes new ones, so the row always matches cells; an
     * empty list leaves the row blank.
     */
    fun update() {
        removeAllViews()
        for (cell in cells) {
            val view = TextView(context)
            view.gravity = Gravity.CENTER
            view.setTextColor(0xB3FFFFFF.toInt())
            view.text = cell.label
            // Width 0 with weight 1 shares the row equally: five cells get a fifth each.
            addView(view, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
    }

    fun clear() {
        cells = emptyList()
        removeAllViews()
    }
}
