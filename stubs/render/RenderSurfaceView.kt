// Stand-in for the program's GL surface view (a GLSurfaceView that runs AndroidPixiRenderer on its
// GL thread). This one is a plain view: it gives its size to the headless renderer and passes its
// touches, as RsMotionEvents, to onTouch on the renderer's thread.
package render

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import rs.core.event.Signal
import rs.lib.mp.android.pixi.AndroidPixiRenderer
import rs.lib.mp.pixi.RsMotionEvent

class RenderSurfaceView(context: Context, val renderer: AndroidPixiRenderer) : View(context) {
    val onTouch = Signal<RsMotionEvent>()

    init {
        isFocusable = true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        renderer.threadController.post { renderer.setViewSize(w, h) }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The view recycles its event after this call, so the renderer's thread gets a copy.
        val copy = MotionEvent.obtain(event)
        renderer.threadController.post { onTouch.dispatch(RsMotionEvent(copy)) }
        return true
    }

    fun dispose() {
        renderer.dispose()
    }
}
