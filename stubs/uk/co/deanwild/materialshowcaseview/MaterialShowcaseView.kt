/*
 * Stand-in for the MaterialShowcaseView library (uk.co.deanwild), which no registry reachable here
 * serves. Only what the program calls: a builder (target, content text, mask colour, dismiss on
 * touch, shape padding) with the short member names the program calls, and a view that covers the
 * activity with the mask colour and the text until it is touched; the listener hears it shown and
 * dismissed.
 */
package uk.co.deanwild.materialshowcaseview

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/** Told when a showcase is shown (a) and dismissed (b). */
interface IShowcaseListener {
    fun a(showcaseView: MaterialShowcaseView)

    fun b(showcaseView: MaterialShowcaseView)
}

class MaterialShowcaseView(activity: Activity) : FrameLayout(activity) {
    var target: View? = null
    var listener: IShowcaseListener? = null
    var dismissOnTouch = false
    private val text = TextView(activity)

    init {
        text.setTextColor(0xFFFFFFFF.toInt())
        text.gravity = Gravity.CENTER
        addView(text, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        setOnClickListener { if (dismissOnTouch) hide() }
    }

    val contentText: CharSequence
        get() = text.text

    /** Covers the activity's window; false when it is already shown. */
    fun show(activity: Activity): Boolean {
        if (parent != null) return false
        (activity.window.decorView as ViewGroup).addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        listener?.a(this)
        return true
    }

    fun hide() {
        (parent as? ViewGroup)?.removeView(this)
        listener?.b(this)
    }

    class Builder(activity: Activity) {
        private val view = MaterialShowcaseView(activity)

        fun setTarget(target: View): Builder = apply { view.target = target }

        /** The content text. */
        fun i(text: CharSequence): Builder = apply { view.text.text = text }

        /** The mask colour. */
        fun e(color: Int): Builder = apply { view.setBackgroundColor(color) }

        /** Dismiss on touch. */
        fun h(value: Boolean): Builder = apply { view.dismissOnTouch = value }

        /** Touches reach the target through the mask; the stand-in has no hole, so none does. */
        fun c(value: Boolean): Builder = this

        /** Render over the navigation bar; the stand-in covers the decor view either way. */
        fun b(value: Boolean): Builder = this

        /** The padding around the target's shape; the stand-in draws no shape. */
        fun f(padding: Int): Builder = this

        fun setListener(listener: IShowcaseListener): Builder = apply { view.listener = listener }

        fun build(): MaterialShowcaseView = view
    }
}
