package widget

/** The home-screen widget the user is setting up: which location and look it shows. Created by the host once the model is loaded. */
class WidgetSelectionController
