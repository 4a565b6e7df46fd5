/*
 * Base layout box that passes landscape context change events to subclasses only while it is
 * visible on stage. The isOnStageVisible setter adds the context listener when visibility turns
 * true and removes it when it turns false, so onContextDelta receives no events while the box is
 * hidden.
 */
package app.landscape2

import app.skin.LayoutBox
import app.view.ViewController
import rs.core.event.DataEvent
import rs.core.event.EventListener
import id.LandscapeContext

abstract class LandscapeContextObserver(protected val landscapeContext: LandscapeContext) :
    LayoutBox() {
    private val contextListener: EventListener<DataEvent>

    init {
        this.contextListener = object : EventListener<DataEvent> {
            override fun onEvent(value: DataEvent) {
                this@LandscapeContextObserver.onContextDelta(value)
            }
        }
    }

    override var isOnStageVisible: Boolean
        get() {
            return super.isOnStageVisible
        }
        protected set(value) {
            // Setting an unchanged value returns early, so the listener is never added or removed
            // twice.
            if (super.isOnStageVisible == value) {
                return
            }
            super.isOnStageVisible = value
            if (value) {
                landscapeContext.onChange.add(contextListener)
            } else {
                landscapeContext.onChange.remove(contextListener)
            }
        }

    protected abstract fun onContextDelta(delta: DataEvent)

    fun getViewController(): ViewController? {
        return landscapeContext.viewController
    }
}
