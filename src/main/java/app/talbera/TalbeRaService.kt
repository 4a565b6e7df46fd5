/*
 * Wallpaper service base whose engines draw with OpenGL through a GLSurfaceView that renders into
 * the engine's surface holder. The engine creates that view in onCreate, so the configuration
 * helpers work only after that, because glSurfaceView is lateinit. Visibility changes pause or
 * resume the view and call the subclass hooks, but only once a renderer has been set.
 */
package app.talbera

import android.content.Context
import android.opengl.GLSurfaceView
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder

abstract class TalbeRaService : WallpaperService() {

    abstract inner class GlEngine : Engine() {
        lateinit var glSurfaceView: GlSurfaceHolderView

        private var rendererSet = false

        protected fun setContextVersion(version: Int) = glSurfaceView.setEGLContextClientVersion(version)

        protected fun setPreserveContext(preserve: Boolean) = glSurfaceView.setPreserveEGLContextOnPause(preserve)

        /**
         * Set the renderer through this method rather than directly on the view; otherwise
         * rendererSet stays false and visibility changes are ignored.
         */
        protected fun setRenderer2(renderer: GLSurfaceView.Renderer) {
            glSurfaceView.setRenderer(renderer)
            rendererSet = true
        }

        protected open fun onGlResume() {}

        protected open fun onGlPause() {}

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            glSurfaceView = GlSurfaceHolderView(this@TalbeRaService)
        }

        override fun onDestroy() {
            super.onDestroy()
            glSurfaceView.detachFromWindow()
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            if (!rendererSet) return
            if (visible) {
                glSurfaceView.onResume()
                onGlResume()
            } else {
                glSurfaceView.onPause()
                onGlPause()
            }
        }

        inner class GlSurfaceHolderView(context: Context) : GlSurfaceView(context) {
            // Renders into the wallpaper engine's surface instead of a window surface
            override fun getHolder(): SurfaceHolder {
                return surfaceHolder
            }

            /**
             * Lets the engine's onDestroy run GLSurfaceView's detach cleanup, since this view is
             * never attached to a window.
             */
            fun detachFromWindow() {
                super.onDetachedFromWindow()
            }
        }
    }
}
