package app.imageloader

import java.util.concurrent.ThreadPoolExecutor

/** Runs the dispatcher's loads on the executor and shows their results through the displayer. */
class ImageEngine(
    val executor: ThreadPoolExecutor,
    val bitmapPool: BitmapPool,
    val dispatcher: RequestDispatcher,
    val displayer: ImageDisplayer,
    val listener: Listener,
)
