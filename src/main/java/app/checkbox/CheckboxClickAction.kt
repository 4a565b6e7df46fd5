/*
 * Forwards a widget click to the attached controller's onUpdate, if any.
 */
package app.checkbox

class CheckboxClickAction(
    val widget: CheckboxWidgetView,
) : () -> Unit {
    override fun invoke() {
        val c = widget.controller
        if (c != null) {
            c.onUpdate()
        }
    }
}
