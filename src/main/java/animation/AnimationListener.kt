package animation

/** Receives the start, end, cancel and repeat of an Animation2; every method does nothing unless overridden. */
interface AnimationListener {
    fun onAnimationStart(animation: Animation2) {}

    fun onAnimationEnd(animation: Animation2) {}

    fun onAnimationCancel(animation: Animation2) {}

    fun onAnimationRepeat(animation: Animation2) {}
}
