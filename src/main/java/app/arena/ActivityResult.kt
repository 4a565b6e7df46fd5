package app.arena

/**
 * A script's answer to an activity offered to its actor (ScriptArenaActor.checkActivity): take
 * it, refuse it, or PASS to let the enclosing script decide.
 */
enum class ActivityResult {
    ACCEPT,
    PASS,
    REJECT
}
