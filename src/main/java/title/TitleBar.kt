package title

import app.hud.Control

/** The title row at the top of a moment view; the view adds it and shows or hides it. */
class TitleBar : Control()
