package rs.lib.mp.pixi

import android.view.MotionEvent

/**
 * A touch or pointer event of the Android view. Its action codes are MotionEvent's masked actions,
 * which match PointerEvent's (0 down, 1 up, 2 move, 3 cancel, 4 outside, 5 and 6 another
 * pointer down and up); its point is the view position of the event.
 */
class RsMotionEvent(val motionEvent: MotionEvent) :
    PointerEvent(motionEvent.actionMasked, motionEvent.x, motionEvent.y, motionEvent.eventTime) {

    init {
        nativeEvent = motionEvent
    }

    override val pointerCount: Int
        get() = motionEvent.pointerCount

    override val actionIndex: Int
        get() = motionEvent.actionIndex

    override fun getPointerId(pointerIndex: Int): Int = motionEvent.getPointerId(pointerIndex)

    override fun getPointerType(pointerIndex: Int): Int = motionEvent.getToolType(pointerIndex)

    override fun getPointerX(pointerIndex: Int): Float = motionEvent.getX(pointerIndex)

    override fun getPointerY(pointerIndex: Int): Float = motionEvent.getY(pointerIndex)
}
