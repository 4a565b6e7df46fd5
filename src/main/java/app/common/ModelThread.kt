package app.common

import app.thread.Clock
import rs.core.thread.ThreadController

/** The thread the app model (YoModel, locations, landscapes) lives on: the main thread. */
fun getModelThreadController(): ThreadController = Clock.mainThread
