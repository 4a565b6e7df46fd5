package widget

import yo.app.R

/** The id of the Toolbar in the app's screen layouts. */
object ToolbarResources {
    val toolbar = R.id.toolbar
}
