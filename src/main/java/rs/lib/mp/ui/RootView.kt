package rs.lib.mp.ui

/** The root of the window's native view tree (WindowController.getRoot). */
interface RootView
