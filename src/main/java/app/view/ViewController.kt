package app.view

/** The controller of the view that shows a landscape; the landscape context names it (viewController). */
open class ViewController
