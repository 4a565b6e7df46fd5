package dialog

/** The settings the window's native UI holds (WindowController.getSettings). */
interface Settings
