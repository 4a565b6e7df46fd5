package landscape.spine

/**
 * What to play on a spine track: the animation, whether it loops, whether it is queued after the
 * current one instead of replacing it, played reversed, the mix duration in seconds (NaN: the
 * player picks the blend time), the start time (seconds before it starts; NaN: none), the time
 * scale, whether a strict request replays an animation already playing, whether it is mixed
 * additively, whether a non-looping animation holds its last frame, whether a playing
 * animation restarts, and the least wait before it starts.
 */
class AnimationParams @JvmOverloads constructor(
    val animationName: String,
    loop: Boolean = false,
    queue: Boolean = false,
    val isReverse: Boolean = false,
    val mixDuration: Float = Float.NaN,
    startTime: Float = 0f,
    val timeScale: Float = 1f,
    val isStrict: Boolean = false,
    val additive: Boolean = false,
    val holdLastFrame: Boolean = false,
    val resetOnStart: Boolean = false,
    waitMin: Float = 0f,
) {
    val isLoop = loop
    val isQueued = queue

    /** Seconds before the animation starts (after the current one when queued), at least [waitMin]. */
    val delay = maxOf(if (startTime.isNaN()) 0f else startTime, waitMin)

    /** A clip played at [frameScale] times its speed, as the clapping speeds up. */
    constructor(animationName: String, loop: Boolean, frameScale: Float) : this(animationName, loop, timeScale = frameScale)
}
