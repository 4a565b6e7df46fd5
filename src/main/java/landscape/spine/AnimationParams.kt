package landscape.spine

/**
 * What to play on a spine track: the animation, whether it loops, whether it is queued after the
 * current one (after [delay] seconds) instead of replacing it, played reversed, the mix duration
 * in seconds (NaN: the player picks the blend time), the time scale, whether a strict request
 * replays an animation already playing, and whether it is mixed additively.
 */
class AnimationParams(
    val animationName: String,
    val isLoop: Boolean = false,
    val isQueued: Boolean = false,
    val isReverse: Boolean = false,
    val mixDuration: Float = Float.NaN,
    val delay: Float = 0f,
    val timeScale: Float = 1f,
    val isStrict: Boolean = false,
    val additive: Boolean = false,
)
