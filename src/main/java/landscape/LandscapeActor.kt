package landscape

/** A script that a landscape's actor plays (a partner's part in a two-character scene). */
typealias LandscapeActor = app.arena.ScriptArenaActor
