package yo.lib.mp.model.ad

/**
 * A native ad shown in a popup dialog over the window; the platform's subclass builds the dialog.
 * openDialog calls onClosed once the dialog is closed (at once when one is already open).
 */
abstract class NativePopupAdController {
    abstract fun isOpen(): Boolean

    abstract fun setOpen(value: Boolean)

    abstract fun openDialog(onClosed: (() -> Unit)?)

    abstract fun dispose()
}
