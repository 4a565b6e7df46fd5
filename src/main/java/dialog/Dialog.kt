package dialog

/** A dialog the window's native UI creates (WindowController.createDialog). */
interface Dialog
