package app.motion

import landscape.spine.SpineActor

/**
 * A script's walk-speed setting: whether the actor's velocity eases toward the wanted one or takes it
 * at once (its command factory's inertia mode).
 */
fun interface SpeedFunction {
    fun setInertiaMode(mode: SpineActor.InertiaMode)

    /** The inertia modes under the name the dog's scenes use. */
    object InertiaMode {
        val INERTIA = SpineActor.InertiaMode.INERTIA
        val NO_INERTIA = SpineActor.InertiaMode.NO_INERTIA
    }
}
