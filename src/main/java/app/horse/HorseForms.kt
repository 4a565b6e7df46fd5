package app.horse

import app.arena.ArenaActor

/** Whether the actor shows, as the horse's parts set it. */
internal var ArenaActor.visible: Boolean
    get() = isVisible
    set(value) {
        isVisible = value
    }
