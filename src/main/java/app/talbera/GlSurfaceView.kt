/*
 * Abstract GLSurfaceView base with no added behaviour, extended by the wallpaper GL view.
 */
package app.talbera

import android.content.Context
import android.opengl.GLSurfaceView

abstract class GlSurfaceView(context: Context) : GLSurfaceView(context)
