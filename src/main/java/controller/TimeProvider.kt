package controller

import app.preload.AppWindow

/** The time overlay of a window. */
class TimeProvider(private val win: AppWindow)
