package app.overlay

/** Something the window shows over the landscape in place of the HUD (while it is shown the HUD hides). */
open class Overlay(val name: String)
