package script

/** A finished script, as a run's callback receives it (its [Script.isCancelled] tells how it ended). */
typealias DoScriptResult = Script
