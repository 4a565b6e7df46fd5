package animation

/** Ease-in-out curve for animation progress: 0 → 0, 1 → 1, slow at both ends. */
class EasingFunction {
    fun ease(t: Float): Float {
        val x = t.coerceIn(0f, 1f)
        return x * x * (3f - 2f * x)
    }
}
