// Stand-in for the program's application-wide GL renderer (shared GL resources). Headless: nothing
// to set up at init and nothing to redraw when night mode changes.
package render

import android.content.Context

class Renderer(val context: Context) {
    fun init() {
    }

    fun onNightModeChanged() {
    }
}
